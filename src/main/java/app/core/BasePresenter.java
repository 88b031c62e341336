package app.core;

/**
 * Common type of the screens' presenters. It declares no members: each presenter interface names
 * its own (start, load, ...), and PresenterView binds a view to one of them.
 */
public interface BasePresenter {
}
