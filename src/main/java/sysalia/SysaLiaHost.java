/*
 * Callback type the presenter holds; it declares nothing beyond BaseListener, which supplies
 * sendPageLog.
 */
package sysalia;

import app.core.BaseListener;

interface SysaLiaHost extends BaseListener {}
