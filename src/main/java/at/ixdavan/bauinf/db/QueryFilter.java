/*
 * Holds the search words of a filter, whether they are joined with and or with or, and a list of
 * sub-filters. Setting values always replaces the whole list, either as whitespace-split words or
 * as one unsplit string.
 */
package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Filter mit den Suchwoertern, der Art ihrer Verknuepfung und einer Liste von Unterfiltern.
 *
 */
public class QueryFilter {

    /**
     * list of words
     */
    private List<String> values = new ArrayList<String>();


    /**
     * whether the values are joined with " and " (true) or " or " (false)
     */
    private boolean conjunction = true;

    /**
     * list of subfilters
     */
    private List<PoiResult> subFilters = new ArrayList<PoiResult>();


    /**
     * doSplit chooses between word splitting, as in setValues, and keeping the whole string, as in
     * setValue.
     */
    public QueryFilter(String value, boolean doSplit) {

        this.splitAndSetValues(value, doSplit);
    }

    public QueryFilter() {

    }

    /*
     * sets the whole, unsplitted value
     */
    public void setValue(String value) {
        this.splitAndSetValues(value, false);
    }


    /*
     * converts a string into list of values, without spaces
     */
    public void setValues(String words) {
        this.splitAndSetValues(words, true);
    }

    /**
     * A null string counts as empty, so the result is an empty list.
     */
    private void splitAndSetValues(String words, boolean doSplit) {
        /*
        * splits the words at whitespace if requested, otherwise keeps the
        * whole non-empty string as the only value
        */
        if (words == null) {
            words = "";
        }

        List<String> returnValues = new ArrayList<String>();

        if (doSplit) {

            // "a  b" gives ["a", "b"], and a string of only spaces gives an empty list.
            Scanner tokenizer = new Scanner(words);
            while (tokenizer.hasNext()) {
                String tempString = tokenizer.next().trim();
                if (!tempString.equals("") && tempString != null) {
                    returnValues.add(tempString);
                }
            }
        } else {
            // Unsplit, "a b" stays ["a b"], and a string of only spaces is kept as one value
            // because only the exact empty string is dropped.
            if (!(words.equals("")) && words != null) {

                returnValues.add(words);
            }
        }
        this.values = returnValues;
    }


    public List<String> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void setConjunction(boolean b) {
        conjunction = b;
    }

    public boolean isConjunction() {
        return conjunction;
    }

    /**
     * The spaces around the word allow the result to be placed directly between two conditions.
     */
    public String getJoiner() {
        return conjunction ? " and " : " or ";
    }

    public List<PoiResult> getSubFilters() {
        return subFilters;
    }

    protected void setSubFilters(List<PoiResult> subFilters) {
        this.subFilters = subFilters;
    }
}
