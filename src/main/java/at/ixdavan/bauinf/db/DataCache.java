/*
 * Collects search words and search results, keyed by integer id, for the database search functions
 * to fill. setWords splits a query into words, and the protected put methods let code in this
 * package store results. The getters return the live maps, so changes by a caller show up in the
 * cache.
 */
package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Resultcontainer, der an Datenbank Funktionen uebergeben wird.
 */
public class DataCache {

    /*
     * words of search request
     */
    private ArrayList<String> words = new ArrayList<String>();

    private HashMap<Integer, GeoInformation> geoInformations = new HashMap<Integer, GeoInformation>();
    private HashMap<Integer, PictureInfo> pictureInfos = new HashMap<Integer, PictureInfo>();
    private HashMap<Integer, MapInfo> mapInfos = new HashMap<Integer, MapInfo>();
    private HashMap<Integer, Location> locations = new HashMap<Integer, Location>();
    private HashMap<Integer, String> texts = new HashMap<Integer, String>();

    /**
     * Splits on Scanner's default whitespace delimiter. "  roof  plan " gives ["roof", "plan"] and
     * replaces any earlier word list.
     */
    public void setWords(String words) {
        /*
         * splits the given string into whitespace separated words
         */
        ArrayList<String> returnWords = new ArrayList<String>();
        Scanner tokenizer = new Scanner(words);

        while (tokenizer.hasNext()) {
            String tempString = tokenizer.next().trim();
            if (!tempString.equals("") && tempString != null) {
                returnWords.add(tempString);
            }
        }
        // The list is replaced, not appended to, so the last call wins.
        this.words = returnWords;

    }

    public ArrayList<String> getWords() {
        return words;
    }

    public boolean isWordsEmpty() {
        return words.isEmpty();
    }


    protected boolean isPictureInfosEmpty() {
        return pictureInfos.isEmpty();
    }


    public HashMap<Integer, GeoInformation> getGeoInformations() {
        return geoInformations;
    }

    public HashMap<Integer, PictureInfo> getPictureInfos() {
        return pictureInfos;
    }

    public HashMap<Integer, MapInfo> getMapInfos() {
        return mapInfos;
    }

    public HashMap<Integer, Location> getLocations() {
        return locations;
    }

    /**
     * Returns a new TreeMap copy ordered by ascending location id. Changes to the copy do not
     * affect the cache.
     */
    protected TreeMap<Integer, Location> getLocationsSorted() {

        return new TreeMap<Integer, Location>(locations);
    }

    public HashMap<Integer, String> getTexts() {
        return texts;
    }


    /**
     * Put methods replace any entry that already has the same id.
     */
    protected void putGeoInformation(Integer id, GeoInformation geoInfo) {
        geoInformations.put(id, geoInfo);
    }

    protected void putPictureInfo(Integer id, PictureInfo pInfo) {
        pictureInfos.put(id, pInfo);
    }

    protected void putMapInfo(Integer id, MapInfo mInfo) {
        mapInfos.put(id, mInfo);
    }

    protected void putLocation(Integer locID, Location location) {
        locations.put(locID, location);
    }

    protected void putText(Integer id, String text) {
        texts.put(id, text);
    }
}
