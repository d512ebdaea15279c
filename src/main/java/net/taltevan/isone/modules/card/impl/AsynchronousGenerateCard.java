/*
 * Creates all cards of one batch in the background and publishes the list of numbers and passwords
 * as an encrypted file. Callers set the batch, the parameters and the SaaS merchant id before run.
 * run holds a lock shared by every instance. It builds each card from batch and card-type data,
 * numbers it with the type's configured rule, stores it through the card service and collects
 * "number:password" lines. After the loop it creates a key, uploads the key and the encrypted
 * list, and marks the batch as generated. Any failure ends run in the outer catch, which only logs
 * it; cards added before the failure remain.
 */
package net.taltevan.isone.modules.card.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.generaterulepolicy.GenerateCardNumberRuleHelper;
import net.taltevan.isone.modules.card.generaterulepolicy.IGenerateCardNumberRule;
import net.taltevan.isone.modules.cardsystem.cardmake.key.CreateKey;
import net.taltevan.isone.modules.cardsystem.cardmake.key.EncryptData;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.json.JSONObject;

/**
 * 异步生成会员卡
 */
public class AsynchronousGenerateCard implements Runnable {

    /**
     * A string literal is interned, so every instance, and any code locking the same literal, runs
     * one at a time.
     */
    public static final String LOCK_KEY = "AsynchronousGenerateCard";
    /**
     * Shared source for password digits and hash salts.
     */
    private static final SecureRandom PWD_RANDOM = new SecureRandom();
    private JSONObject jCardBatch;
    private JSONObject jParam;
    /**
     * Merchant context for SaaS deployments; stays null unless setSaasMid is called.
     */
    private String saasMid = null;

	public void run()
	{
        synchronized (LOCK_KEY){
            try {
                // Applies the merchant before any service call, but only when the engine is the
                // SaaS variant.
                if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
                    ( (SaasPigeonEngine)StaticPigeonEngine.pigeon).setCurrentMerchantId(saasMid);
                }
                String amount = jCardBatch.optString("amount");//金额
                String activatedBegin = jCardBatch.optString("activatedBegin");//激活时间
                String activatedEnd = jCardBatch.optString("activatedEnd");
                String effectedBegin = jCardBatch.optString("effectedBegin");//有效期
                String effectedEnd = jCardBatch.optString("effectedEnd");
                String isVirtual = jCardBatch.optString("isVirtual");
                String isMultipleUse = jCardBatch.optString("isMultipleUse");
                String cardMerchantId = jCardBatch.optString("merchantId");
                String nowTime = String.valueOf(System.currentTimeMillis());
                String merchantId = jParam.optString("merchantId");
                String user_Id = jParam.optString("userId");
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(user_Id);
                // Falls back to the raw user id when no user record is found.
                String addUser = jUser==null? user_Id: jUser.optString("loginId");

                String cardTypeId = jCardBatch.optString("cardTypeId");
                JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
                String cardTypeCode = jCardType.optString("cardNumCode");
                String innerTypeId = jCardType.optString("innerTypeId");
                JSONObject jInnerType = IsoneModulesEngine.cardTypeService.getInterCardTypeById(innerTypeId);
                // The rule lives on the inner type. A null rule or blank ruleService makes the
                // helper return null, which stops the run.
                JSONObject jRule = jInnerType.optJSONObject("cardNumberRule");

                IGenerateCardNumberRule generateCardNumberRule = GenerateCardNumberRuleHelper.getRuleService(jRule);
                // Returning inside the synchronized block releases the lock and leaves the batch
                // unchanged and not marked generated.
                if(generateCardNumberRule==null){
                    System.out.print("generateCardNumberRule is null");
                    return;
                }
                String  isRandomPwd = jCardBatch.optString("isRandomPwd");
                // Only the string "1" selects per-card random passwords; any other value reuses
                // the batch's shared password hash.
                boolean randomPwd =   "1".equals(isRandomPwd)?true:false;
                String str_quantity = jCardBatch.optString("quantity");
                StringBuilder builder = new StringBuilder();
                JSONObject jCard = null;
                // A missing or non-numeric quantity throws here, before any card is created, and
                // ends in the outer catch.
                int quantity = Integer.parseInt(str_quantity);
                builder.append("****************begin****************\n\n");
                // All cards share nowTime as their create and modify time and take merchantId from
                // the batch. addCard below uses the merchant from jParam instead.
                for(int i =0 ; i<quantity;i++){
                    jCard = new JSONObject();
                    jCard.put("amount",amount);
                    jCard.put("remainAmount",amount);
                    jCard.put("integralValue", "0");
                    jCard.put("activatedBegin",activatedBegin);
                    jCard.put("activatedEnd",activatedEnd);
                    jCard.put("effectedBegin",effectedBegin);
                    jCard.put("effectedEnd",effectedEnd);
                    jCard.put("activated","0");
                    jCard.put("frozen","0");
                    jCard.put("canceled","0");
                    jCard.put("saleStatus","0");
                    jCard.put("bound","0");
                    jCard.put("isVirtual",isVirtual);
                    jCard.put("isMultipleUse",isMultipleUse);
                    jCard.put("cardTypeId",cardTypeId);
                    jCard.put("innerTypeId", innerTypeId);
                    jCard.put("merchantId",cardMerchantId);
                    jCard.put("createTime",nowTime);
                    jCard.put("modifyTime",nowTime);
                    jCard.put("createUserId",user_Id);
                    jCard.put("cardBatchId",jCardBatch.optString("id"));
                    jCard.put("cardBatchCode",jCardBatch.optString("cardNumCode"));
                    jCard.put("cardTypeCode",cardTypeCode);
                    jCard.put("addUser",addUser);

                    String cardRandomPwd = "";
                    if(randomPwd){
                        int pwdLength = jCardBatch.optInt("pwdLength");
                        // optInt gives 0 for a missing length, so the length defaults to 8 digits.
                        if(pwdLength==0){
                            pwdLength=8;
                        }
                        cardRandomPwd = genRandomPwd(pwdLength);

                		String ran = "" ;
                		String passran = "";
                		String passwordsha="";
                		// The salt is the decimal text of a random double. It is stored next to
                		// the SHA digest of password plus salt, since recomputing that digest
                		// needs both.
                		ran = String.valueOf(PWD_RANDOM.nextDouble());
                	    passran = cardRandomPwd + ran;
                	    passwordsha = DigestUtil.digestString(passran, "SHA");
                	    jCard.put("pwdRandom", ran);
                	    jCard.put("pwdHash", passwordsha);
                    }else{
                        jCard.put("pwdRandom", jCardBatch.optString("pwdRandom"));
                        jCard.put("pwdHash",jCardBatch.optString("pwdHash"));
                    }

                    // The rule writes cardNumber and cardBarcode into jCard, or throws; a throw
                    // aborts the whole run, and earlier cards stay added.
                    generateCardNumberRule.generateCardNumber(jCard,jRule);

                    String cardNumber = jCard.optString("cardNumber");
                    // The id is built from the inner type and the number, so it can only be
                    // fetched after numbering.
                    String id = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
                    jCard.put("id", id);
                    if(randomPwd){
                        builder.append( cardNumber +":" + cardRandomPwd+"\n");
                       }else{
                        // Batch cards share one stored password. It is decrypted here so the list
                        // shows it next to each number.
                        String decPwd = Md5Service.decString(jCardBatch.optString("pwd"), "DECRYPT_KEY_PLACEHOLDER");
                        builder.append( cardNumber +":" + decPwd +"\n");
                    }

                    // Cards are added one at a time inside the loop, so later uniqueness checks
                    // can see earlier cards of this batch.
                    IsoneModulesEngine.cardService.addCard(jCard, merchantId, innerTypeId);
                }
                builder.append("\n****************end******************\n");

                //生成下载文件
            	String keyFilePath="";
            	String encryptFile = "";
            	try {
	            	//加密
	            	CreateKey ck = new CreateKey();
	                // The key bytes are used twice: uploaded as the key file, and fed to
	                // EncryptData to encrypt the list.
	                ByteArrayOutputStream bout=ck.createKeyStream();	

	                String fileName="key" + DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt";      
	                JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(bout, fileName);
	                keyFilePath = IsoneBaseEngine.fileService.getFullPath(fileObject.optString("fileId"));
	                jCardBatch.put("keyFileId", fileObject.optString("fileId"));
	                
	                EncryptData enc = new EncryptData();
	                byte[] encryptData = enc.createEncryptData(builder.toString().getBytes(), bout.toByteArray());
	                
	                ByteArrayInputStream input = new ByteArrayInputStream(encryptData);
	                ByteArrayOutputStream encryptDataOut = new ByteArrayOutputStream();
	                int ch ='0';
	                try {
	                	// Copies the encrypted bytes into an output stream, which is the form
	                	// uploadFile takes.
	                	while(( ch = input.read())!=-1){
	                		encryptDataOut.write(ch);
	                	}       	
	                }catch (Exception e) {		
	                }
	                fileName="encrypt"+ DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt"; 
	                JSONObject fileEncrypt = IsoneBaseEngine.fileService.uploadFile(encryptDataOut, fileName);
	                encryptFile = IsoneBaseEngine.fileService.getFullPath(fileEncrypt.optString("fileId"));
	                jCardBatch.put("encryptFileId", fileEncrypt.optString("fileId"));
                }catch (Exception e) {
					e.printStackTrace();
					System.out.println("生成卡券加密文件出错");
					// Rethrown so the outer catch handles it, and the batch is not marked as
					// generated.
					throw e;
        		}
                
                // cardGenerated "1", both file ids and both paths are saved together by the single
                // update below.
                jCardBatch.put("cardGenerated", "1");
                jCardBatch.put("keyFilePath", keyFilePath);
                jCardBatch.put("encryptFile", encryptFile);

                //将批次信息更新到数据库
                IsoneModulesEngine.cardBatchService.updateCardBatch(jCardBatch);

                // A failure to clear the batch's generate-list entry is only logged; the batch
                // update has already been saved.
                try {
                    IsoneModulesEngine.cardBatchService.removeGenerateCardList(jCardBatch.optString("id"), merchantId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("生成会员卡异常：" + e.getMessage());
            }
        }
	}

    /**
     * 设置卡批次对象
     * @param jCardBatch
     */
    public void setCardBatch(JSONObject jCardBatch){
        this.jCardBatch = jCardBatch;
    }
    /**
     * 注意jParam是包含用户和商家ID等信息的参数对象
     * @param jParam
     */
    public void setParam(JSONObject jParam){
        this.jParam = jParam;
    }

    public void setSaasMid(String saasMid){
        this.saasMid = saasMid;
    }

    /**
     * Returns length decimal digits drawn from SecureRandom, leading zeros included, for example
     * "04718263" for length 8.
     */
    private static String genRandomPwd(int length){
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; i++){
            sb.append(PWD_RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
