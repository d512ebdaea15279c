package net.taltevan.isone.functions.card;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders cards by id, the one order in which every multi-card operation takes the card locks.
 */
public class CardComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject card1, JSONObject card2) {
        return card1.optString("id").compareTo(card2.optString("id"));
    }
}
