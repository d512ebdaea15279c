/*
 * Generates every stored card of one batch in a single pass, off the caller's thread. It loads the
 * batch and stops if the batch is missing or already has cards. It then takes a block of sequence
 * numbers starting at getSequenceRange, one per card. For each number it builds the card number
 * through the batch's numbering rule, draws a unique track string, a 4-digit safe code and a
 * salted password hash, and saves the card and its track-to-card mapping, appending the plaintext
 * track, password and safe code to a text listing. Afterwards a key file and that listing,
 * encrypted with the key, are uploaded, their file ids are stored on the batch, a log entry is
 * written, and the sequence is advanced by the batch quantity. On any exception it advances the
 * sequence only by the numbers actually consumed. The setters must be called before run.
 */
package net.taltevan.isone.modules.storedcard.service.runnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.cardsystem.cardmake.key.CreateKey;
import net.taltevan.isone.modules.cardsystem.cardmake.key.EncryptData;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.isone.modules.storedcard.service.IGenerateStoredCardRule;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardUtils;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量生成储值卡信息
 */
public class AsynGenerateStoredCard implements Runnable {

    private static Logger logger = Logger.getLogger(AsynGenerateStoredCard.class);

    /**
     * One shared generator supplies track strings, safe codes and password salts.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Being a compile-time string literal, this constant is one interned object, so it serves as a
     * monitor common to every instance.
     */
    public static final String LOCK_KEY = "AsynGenerateStoredCard";

    private String merchantId;

    private String userId;

    private String batchId;

    /**
     * Both stay 0 unless set; they are copied unchanged onto every generated card.
     */
    private Long effectiveBegin = 0L;
    private Long effectiveEnd = 0L;

    /**
     * Needed only when the static engine is a SaasPigeonEngine, to select the merchant context on
     * the thread running this task.
     */
    private String saasMid = null; //SaaS版使用

    private String ip = "";  //操作客户端的ip

    @Override
    public void run() {
        // Locking the shared constant lets only one batch generate at a time in this JVM, which
        // keeps reading the sequence start and advancing it from interleaving between runs.
        synchronized (LOCK_KEY) {
            // Declared outside the try so the catch block can work out how many sequence numbers
            // were consumed.
            long rangeBegin = 0;
            long rangeEnd = 0;
            long rangeStart = 0;
            try {
                //SaaS版
                if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
                    ((SaasPigeonEngine) StaticPigeonEngine.pigeon).setCurrentMerchantId(saasMid);
                }

                //获取储值卡批次信息
                StoredCardBatch scBatch = IsoneModulesEngine.storedCardBatchService.getStoredCardBatch(batchId);
                if (scBatch == null) {
                    logger.error("=======储值卡批次不存在");
                    return;
                }

                //获取储值卡列表
                ISortList iSortList = IsoneModulesEngine.storedCardService.getStoredCardList(batchId);
                // Any existing card for this batch blocks a second generation.
                if (iSortList.getSize() > 0) {
                    logger.error("=======已经生成卡，不能再生成");
                    return;
                }

                //生成储值卡
                //生成储值卡数量
                long count = scBatch.getQuantity();

                //获取卡号规则
                JSONObject jRule = getObjType(scBatch.getObjType());
                // This rule object is also the parameter passed to the numbering rule and is
                // modified in the loop below.
                JSONObject jCardNumParam = jRule.optJSONObject("cardNumberRule");

                IGenerateStoredCardRule generateNumberRule = StoredCardUtils.getRuleService(jCardNumParam);

                //密码类型
                String randomPwd = scBatch.getRandomPwd();
                // Only the exact string "true" selects random passwords.
                boolean isRandom = "true".equals(randomPwd);

                // Example: start 500 and quantity 100 give numbers 500 to 599, with rangeEnd 600
                // exclusive.
                rangeBegin = IsoneModulesEngine.storedCardBatchService.getSequenceRange();//批次顺序号
                rangeStart = rangeBegin;
                rangeEnd = rangeBegin + count;             //批次终止号
                String cardNumber = "";

                //创建储值卡
                long currTime = System.currentTimeMillis();
                StringBuilder builder = new StringBuilder();
                builder.append("****************begin****************\n\n");
                builder.append("磁道：密码：安全码\n");

                int i = 0;
                for (; rangeBegin < rangeEnd; rangeBegin++) {
                    // The numbering rule reads the current sequence number from this parameter.
                    jCardNumParam.put("rangeBegin", rangeBegin);
                    cardNumber = generateNumberRule.generateCardNumber(scBatch.getObjType(), jCardNumParam);
                    // The rule reports failure through an "err_" prefix rather than an exception;
                    // throwing here triggers the partial sequence advance in the catch.
                    if (cardNumber.startsWith("err_")) {
                        throw new Exception("卡号生成有误," + cardNumber + ",生成第" + rangeBegin + "张");
                    }

                    //根据储值卡类型ID和卡号拼接成储值卡ID
                    String id = IsoneModulesEngine.storedCardService.getId(scBatch.getObjType(), cardNumber);

                    //获取磁道内容
                    String trackNum = getTrackNum(15);
                    if (StringUtils.isBlank(trackNum)) {
                        throw new Exception("获取磁道内容失败");
                    }

                    StoredCard storedCard = new StoredCard();

                    storedCard.setId(id);//储值卡ID
                    storedCard.setCardNumber(cardNumber);//卡号
                    storedCard.setBatchId(batchId);//储值卡批次号
                    storedCard.setMoney(scBatch.getMoney());//现金金额
                    storedCard.setActivated(StoredCardState.ACTIVATED.NO.key);//是否激活
                    storedCard.setInvalid(StoredCardState.INVALID.NO.key);//有效/无效卡
                    storedCard.setFrozen(StoredCardState.FROZEN.NO.key);//是否冻结
                    storedCard.setDistribution(StoredCardState.DISTRIBUTION.NO.key);//是否分销
                    storedCard.setEffectiveBegin(effectiveBegin);//有效期开始时间
                    storedCard.setEffectiveEnd(effectiveEnd);//有效期截止时间
                    storedCard.setObjType(scBatch.getObjType());//券类型
                    storedCard.setScTypeId(scBatch.getScTypeId());//储值卡类型ID
                    storedCard.setCreateTime(currTime);//创建时间
                    storedCard.setMerchantId(merchantId);//商户ID
                    storedCard.setModifyUserId(userId);//修改储值卡操作员ID
                    storedCard.setCreatorId(userId);//创建储值卡操作员ID
                    // Four characters drawn from digits only (letters false, numbers true).
                    String safeCode = RandomStringUtils.random(4, 0, 0, false, true, null, SECURE_RANDOM);
                    storedCard.setSafeCode(safeCode);    //安全码
                    storedCard.setTrackNum(trackNum);           //磁道

                    String password = "";
                    String ran = "";
                    String passran = "";
                    String passwordsha = "";

                    // Both branches store the same fields; they differ only in where the plaintext
                    // password comes from.
                    if (isRandom) {
                        //随机密码
                        password = StoredCardUtils.genRandomNum(Integer.parseInt(scBatch.getPwdLength()));
                        builder.append(trackNum + ":" + password + ":" + safeCode + "\n");

                        //密码加随机数
                        ran = String.valueOf(SECURE_RANDOM.nextDouble());
                        passran = password + ran;
                        //密码加随机数机密
                        passwordsha = DigestUtil.digestString(passran, "SHA");

                        storedCard.setPwdRandom(ran);
                        storedCard.setPwdHash(passwordsha);
                    } else {
                        //非随机密码
                        String mdKey = "<stored-card-password-key>";
                        // The batch keeps its fixed password encrypted; it is decrypted with this
                        // key only to hash it and list it.
                        password = Md5Service.decString(scBatch.getPassword(), mdKey);
                        builder.append(trackNum + ":" + password + ":" + safeCode + "\n");

                        ran = String.valueOf(SECURE_RANDOM.nextDouble());
                        passran = password + ran;
                        passwordsha = DigestUtil.digestString(passran, "SHA");

                        storedCard.setPwdRandom(ran);//密码随机数
                        storedCard.setPwdHash(passwordsha);//密码Hash
                    }

                    //添加到储值卡数据表
                    IsoneModulesEngine.storedCardService.addStoredCard(storedCard);

                    //保存磁道和卡号
                    IsoneModulesEngine.storedCardService.addSCardNum2TrackNum(trackNum, cardNumber);
                    i++;
                }

                builder.append("\n****************end******************\n");

                //生成加密文件
                String keyFileId = "";
                String encryptFileId = "";
                try {
                    //生成承兑密钥文件
                    CreateKey ck = new CreateKey();//创建密钥key
                    ByteArrayOutputStream bout = ck.createKeyStream();//获取密钥流
                    String fileName = "sCardKey_" + DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt";
                    JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(bout, fileName);
                    keyFileId = fileObject.optString("fileId");//密钥ID

                    //生成加密承兑文件
                    EncryptData enc = new EncryptData();
                    // The listing is encrypted with the key bytes held in bout, so the encrypted
                    // file can only be read with the key file uploaded just before.
                    byte[] encryptData = enc.createEncryptData(builder.toString().getBytes(), bout.toByteArray());
                    ByteArrayInputStream input = new ByteArrayInputStream(encryptData);
                    ByteArrayOutputStream encryptDataOut = new ByteArrayOutputStream();
                    int ch = 0x30;
                    try {
                        // Copies the encrypted bytes into an output stream because uploadFile is
                        // given a ByteArrayOutputStream.
                        while ((ch = input.read()) != -1) {
                            encryptDataOut.write(ch);
                        }
                    } catch (Exception e) {
                    }
                    fileName = "sCardEncrypt_" + DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt";
                    JSONObject fileEncrypt = IsoneBaseEngine.fileService.uploadFile(encryptDataOut, fileName);
                    encryptFileId = fileEncrypt.optString("fileId");//加密文件ID
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("=======生成储值卡加密文件出错：" + e.getMessage());
                    // Rethrowing sends control to the outer catch, so the consumed sequence
                    // numbers are still reserved.
                    throw e;
                }

                //更新储值卡批次表
                scBatch.setKeyFileId(keyFileId);//密钥文件ID
                scBatch.setEncryptFileId(encryptFileId);//加密文件ID
                IsoneModulesEngine.storedCardBatchService.updateStoredCardBatch(scBatch);

                IsoneModulesEngine.storedCardBatchService.addToLogs(batchId
                        , "未生成"
                        , "已生成"
                        , "生成储值卡", ip, userId);

                // The full quantity is reserved only after cards, files, batch update and log all
                // succeeded.
                boolean isOk = IsoneModulesEngine.storedCardBatchService.addSequenceAtom((int) count);
                if (!isOk) {
                    logger.error("=======保存储值号序列号错误,rangeEnd=" + rangeEnd);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("=======生成储值卡异常：" + e.getMessage());

                //如果有异常，需要把已生成的卡号（含出错的那张）占用
                try {
                    // Example: start 500, end 600, failure at card 520 gives min(521, 600) - 500 =
                    // 21 numbers, including the failing one; a failure after the loop gives
                    // min(601, 600) - 500 = 100; a failure before the start was read gives min(1,
                    // 0) - 0 = 0.
                    boolean isOk = IsoneModulesEngine.storedCardBatchService.addSequenceAtom((int) (Math.min(rangeBegin + 1, rangeEnd) - rangeStart));
                    if (!isOk) {
                        logger.error("=======保存储值号序列号错误2,rangeEnd=" + rangeBegin);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear search of the configured types by their "id" field; returns null when none matches.
     */
    private JSONObject getObjType(String objTypeId) {
        JSONArray jObjTypes = IsoneModulesEngine.storedCardBatchService.getObjTypes();
        int length = jObjTypes.length();
        for (int i = 0; i < length; i++) {
            JSONObject jObjType = jObjTypes.optJSONObject(i);
            if (jObjType.optString("id").equals(objTypeId)) {
                return jObjType;
            }
        }
        return null;
    }

    /**
     * 获取磁道内容
     *
     * @param length
     * @return
     * @throws Exception
     */
    private String getTrackNum(int length) throws Exception {
        String trackNum = "";
        int count = 0;
        // Redraws while the candidate is already mapped to a card; once more than 2000 draws have
        // been rejected, the last candidate is returned without that check holding.
        while (true) {
            trackNum = RandomStringUtils.random(length, 0, 0, true, true, null, SECURE_RANDOM);
            trackNum = "c" + trackNum;
            String sCardNum = IsoneModulesEngine.storedCardService.getSCardNumByTrackNum(trackNum);
            if (StringUtils.isBlank(sCardNum) || count > 2000) {
                break;
            }
            count++;
        }
        return trackNum;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setEffectiveBegin(Long effectiveBegin) {
        this.effectiveBegin = effectiveBegin;
    }

    public void setEffectiveEnd(Long effectiveEnd) {
        this.effectiveEnd = effectiveEnd;
    }

    public void setSaasMid(String saasMid) {
        this.saasMid = saasMid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
