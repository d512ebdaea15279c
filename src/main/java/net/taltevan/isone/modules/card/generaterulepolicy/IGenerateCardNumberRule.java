/*
 * Contract for card-number strategies: write a number into a card object, and test whether a
 * number is already taken.
 */
package net.taltevan.isone.modules.card.generaterulepolicy;

import org.json.JSONObject;

public interface IGenerateCardNumberRule {
      public void generateCardNumber(JSONObject jCard, JSONObject jRule)throws Exception;
      public boolean isExist(String cardNumber)throws Exception;

}
