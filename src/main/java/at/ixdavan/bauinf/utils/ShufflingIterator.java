package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Converting a list permutation to a shuffling iterator.
 *
 * @param <T>
 *          The type of objects to permute
 */
public class ShufflingIterator<T> implements Iterable<List<T>>, Iterator {

    /**
     * The number of permutations returned so far.
     */
    private int index = 0;
    
    /**
     * The maximum number of permutations to return.
     */
    private final int permutationLimit;


    /**
     * The current permutation, or null when no further permutation exists.
     */
    private List<T> current = null;

    /**
     * The elements to permute.
     */
    private final List<T> elements;

    /**
     * Unseeded, so the sequence of orders differs between runs.
     */
    private final Random random;
    
    /**
     * {@inheritDoc}
     */
    public Object next() {
        return nextPermutation();
    }

    /**
     * Creates a new iterator with the specified elements.
     *
     * @param elements
     *          The list of elements to generate permutations of (may not be modified while using this iterator)
     * @param permLimit
     *          The maximum number of permutations to return
     */
    public ShufflingIterator(List<T> elements, int permLimit) {
        // Copied so shuffling never touches the caller's list.
        this.elements = new ArrayList<T>(elements);
        this.permutationLimit = permLimit;
        this.random = new Random();
        // The unshuffled input counts as the first permutation, so at most permLimit lists are
        // returned. With a limit of 0 or less, one list is still returned.
        index = 1;
        current = this.elements;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<List<T>> iterator() {
        return this;
    }

    /**
     * Returns the next permutation.
     *
     * @return
     *          A new list containing the next permutation
     */
    public List<T> nextPermutation() {
        if (current == null) {
            throw new NoSuchElementException("there are no more permutations "
                + "of the list");
        }
        List<T> result = new ArrayList<T>(current);
        
        if (index < permutationLimit) {
            // Random shuffles can repeat orders; there is no guarantee the results are distinct.
            Collections.shuffle(current, random);
            index++;
        } else {
            current = null;
        }
        return result;
    }

    /**
     * Normally not supported.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported");
    }

    /**
     * Checks if a further permutation exists.
     */
    public boolean hasNext() {
        return (current != null);
    }
}
