package app.executor;

/**
 * Lets a task value supply its own key in place of toString.
 */
public interface KeyProvider {

    String getKey();

}
