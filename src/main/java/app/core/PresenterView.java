/*
 * Lets a view receive its presenter, typed to a BasePresenter subtype.
 */
package app.core;

public interface PresenterView<T extends BasePresenter> {
    void setPresenter(T t);
}
