package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Simple iterator for generating permutations of a collection of value. The implementation is based on Heap's algorithm for
 * generating all permutations of n objects.
 *
 * @param <T>
 *          The type of objects to permute
 */
public class PermutationIterator<T> implements Iterable<List<T>>, Iterator {

    /**
     * The index for the algorithms state management.
     */
    private int index = 1;
    
    /**
     * The index of the element swapped in the last step.
     */
    private int swapIndex = 0;


    /**
     * The current permutation, or null when no further permutation exists.
     */
    private List<T> current = null;

    /**
     * The elements to permute.
     */
    private final List<T> elements;

    /**
     * The counters represent the algorithms state.
     */
    private final int[] counters;

    /**
     * {@inheritDoc}
     */
    public Object next() {
        // One call returns the current order and then prepares the following one; see
        // nextPermutation.
        return nextPermutation();
    }

    /**
     * Creates a new iterator with the specified elements.
     *
     * @param elements
     *          The list of elements to generate permutations of (may not be modified while using this iterator)
     */
    public PermutationIterator(List<T> elements) {
        // Copied so the caller's list is never reordered; the copy is swapped in place on each
        // step.
        this.elements = new ArrayList<T>(elements);
        counters = new int[elements.size()];
        Arrays.fill(counters, 0, counters.length, 0);
        // The first permutation returned is the input order itself. Lists of size 0 or 1 yield
        // exactly one permutation.
        current = this.elements;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<List<T>> iterator() {
        return this;
    }

    /**
     * Returns the next permutation in order.
     *
     * @return
     *          A new list containing the next permutation
     */
    public List<T> nextPermutation() {
        if (current == null) {
            throw new NoSuchElementException("there are no more permutations "
                + "of the list");
        }
        // A copy is returned because the working list keeps being swapped in place.
        List<T> result = new ArrayList<T>(current);
        if (!advance()) {
            current = null;
        }
        return result;
    }

    /**
     * Normally not supported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported");
    }

    /**
     * Checks if a further permutation exists.
     */
    @Override
    public boolean hasNext() {
        return (current != null);
    }

    /**
     * Advances the iterator to the next permutation. When no further permutation can be generated <code>false</code> is returned and the
     * <code>current</code> reference is removed to achieve that the iterator returns <code>false</code> on the first call of
     * <code>hasNext</code> after the last entry has been returned by <code>next</code>.
     *
     * @return
     *          True if a further permutation has been generated
     */
    private boolean advance() {

        boolean result = false;
        while (!result && index < elements.size()) {
            if (counters[index] < index) {
                // Heap's rule: odd index swaps with counters[index], even index swaps with 0. For
                // example, index 3 with counter 1 swaps positions 1 and 3.
                swapIndex = (index % 2) * counters[index];
                Collections.swap(elements, swapIndex, index);
                counters[index]++;
                // Resetting index to 1 after each swap is the iterative form of Heap's algorithm;
                // it produces all n! orders.
                index = 1;
                result = true;
            } else {
                counters[index] = 0;
                index++;
            }
        }

        return result;
    }
}
