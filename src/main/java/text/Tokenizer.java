/*
 * Tests whether an input can be tokenized and splits an input into string tokens.
 */
package text;

public interface Tokenizer<T> {
    boolean canTokenize(final T o);

    String[] tokenize(final T o);
}
