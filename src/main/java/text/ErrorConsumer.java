package text;

/**
 * Takes one value and returns nothing; Result.onFailure hands it the error, and click and
 * permission actions use it for their argument.
 */
public interface ErrorConsumer<T> {

    void accept(T value);
}
