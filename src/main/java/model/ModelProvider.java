/*
 * A BaseProvider that additionally supplies a Model object through getModel.
 */
package model;

import data.Model;

import provider.BaseProvider;

public interface ModelProvider extends BaseProvider {
    Model getModel();
}
