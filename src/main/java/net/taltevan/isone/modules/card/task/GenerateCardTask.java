/*
 * Generates the cards of one card batch as a background job and produces an encrypted listing of
 * card numbers and passwords. addTaskQueue packs merchantId, userId and cardBatch into params and
 * submits the task with delay 0. exec holds the pigeon lock LOCK_KEY for the whole run, then
 * re-lists the passwords of the batch's existing cards and creates the missing cards up to
 * quantity. It then encrypts the "cardNumber:password" text with a freshly created key and uploads
 * both the key and the encrypted text as files. Finally it flags the batch as generated and
 * removes it from the generation list. Each outcome is written through executeTimeLogService.
 */
package net.taltevan.isone.modules.card.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.generaterulepolicy.GenerateCardNumberRuleHelper;
import net.taltevan.isone.modules.card.generaterulepolicy.IGenerateCardNumberRule;
import net.taltevan.isone.modules.cardsystem.cardmake.key.CreateKey;
import net.taltevan.isone.modules.cardsystem.cardmake.key.EncryptData;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GenerateCardTask implements ITask
{
    /**
     * One fixed key, so every run of this task shares the same lock, even runs for different
     * batches.
     */
    public static final String LOCK_KEY = "GenerateCardTask";

    private String params;

    @Override
    public void init(String params) throws Exception
    {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception
    {
        return this.params;
    }

    /**
     * jParams is expected to hold cardBatch (a JSON object), merchantId and userId; exec reads
     * these keys.
     */
    public static void addTaskQueue(JSONObject jParams) throws Exception
    {
        if (jParams == null)
        {
            return;
        }
        GenerateCardTask task = new GenerateCardTask();
        task.init(jParams.toString());
        IsoneJobsEngine.taskRunner.submit(task, 0);
    }


    @Override
    public void exec() throws Exception
    {
        if (StringUtils.isBlank(params))
        {
            return;
        }

        // The lock is taken before the try block, and the finally block releases it on every
        // return or exception path.
        StaticPigeonEngine.pigeon.getLock().Lock(LOCK_KEY);
        try
        {
            JSONObject jParam = new JSONObject(params);

            JSONObject jCardBatch = jParam.optJSONObject("cardBatch");

            String merchantId = jParam.optString("merchantId");

            String user_Id = jParam.optString("userId");
            String logType = "GenerateCardTaskLog";
            JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId,user_Id, logType);

            String cardBatchId = jCardBatch.optString("id");
            String cardNumCode = jCardBatch.optString("cardNumCode");
            String amount = jCardBatch.optString("amount");
            String activatedBegin = jCardBatch.optString("activatedBegin");
            String activatedEnd = jCardBatch.optString("activatedEnd");
            String effectedBegin = jCardBatch.optString("effectedBegin");
            String effectedEnd = jCardBatch.optString("effectedEnd");
            String isVirtual = jCardBatch.optString("isVirtual");
            String isMultipleUse = jCardBatch.optString("isMultipleUse");
            String cardMerchantId = jCardBatch.optString("merchantId");
            String nowTime = String.valueOf(System.currentTimeMillis());
            String str_quantity = jCardBatch.optString("quantity");
            // A non-numeric quantity throws here; the catch block below reports it and the lock is
            // still released.
            int quantity = Integer.parseInt(str_quantity);
            String isRandomPwd = jCardBatch.optString("isRandomPwd");
            boolean randomPwd = StringUtils.equals("1", isRandomPwd);
            //已经生成的数量
            ISortList iSortList = IsoneModulesEngine.cardService.getCardListByBatchId(cardBatchId);
            // The loop starts at this count, so a rerun resumes where it stopped; for example,
            // with quantity 100 and 40 cards already stored, it creates cards 40 to 99.
            int iSortListSize = (int) iSortList.getSize();

            JSONObject jStoredBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
            // Skips only when enough cards exist and the stored batch is absent or already has
            // cardGenerated "1". If the count is reached but the flag is unset, the run goes on:
            // no cards are created, but the listing and files are rebuilt.
            if (iSortListSize >= quantity && (jStoredBatch == null || StringUtils.equals("1", jStoredBatch.optString("cardGenerated")))) {
                String logInfo = "批次ID为【" + cardBatchId + "】的批次已经全部生产卡完毕";
                jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
                return;
            }
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(user_Id);
            String addUser = jUser == null ? user_Id : jUser.optString("loginId");


            String cardTypeId = jCardBatch.optString("cardTypeId");
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
            String cardTypeCode = jCardType.optString("cardNumCode");
            String innerTypeId = jCardType.optString("innerTypeId");
            JSONObject jInnerType = IsoneModulesEngine.cardTypeService.getInterCardTypeById(innerTypeId);

            JSONObject jRule = jInnerType.optJSONObject("cardNumberRule");
            // The number rule comes from the inner card type's cardNumberRule; a null service ends
            // the run with a log entry.
            IGenerateCardNumberRule generateCardNumberRule = GenerateCardNumberRuleHelper.getRuleService(jRule);
            if (generateCardNumberRule == null) {
                String logInfo = "批次ID为【" + cardBatchId + "】的批次对应的卡类型生成卡规则【generateCardNumberRule】不存在";
                jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
                return;
            }
            StringBuilder builder = new StringBuilder();
            // Lines for the existing cards are written into builder first, so the encrypted
            // listing covers the whole batch and not only this run's cards.
            JSONObject jBuilderResult = reSetCardPassword(jCardBatch, randomPwd, iSortList, builder);
            if(!jBuilderResult.optString("code").equals("0"))
            {
                String logInfo = "批次ID为【" + cardBatchId + "】的批次重建密码出现异常，异常信息为："+jBuilderResult.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
                return;
            }

            // "fixed" is the default; with "unFixed" each card's effective window copies the
            // activation window instead of the batch's effected dates.
            String effectiveType = jCardBatch.optString("effectiveType","fixed");

            builder.append("****************begin****************" + "\n\n");
            for (int i = iSortListSize; i < quantity; i++) {
                JSONObject jCard = new JSONObject();
                jCard.put("amount", amount);
                jCard.put("remainAmount", amount);
                jCard.put("integralValue", "0");
                jCard.put("activatedBegin", activatedBegin);
                jCard.put("activatedEnd", activatedEnd);
                if (StringUtils.equals(effectiveType, "unFixed")) {
                    jCard.put("effectedBegin", activatedBegin);
                    jCard.put("effectedEnd", activatedEnd);
                } else {
                    jCard.put("effectedBegin", effectedBegin);
                    jCard.put("effectedEnd", effectedEnd);
                }
                jCard.put("activated", "0");
                jCard.put("frozen", "0");
                jCard.put("canceled", "0");
                jCard.put("saleStatus", "0");
                jCard.put("bound", "0");
                jCard.put("isVirtual", isVirtual);
                jCard.put("isMultipleUse", isMultipleUse);
                jCard.put("cardTypeId", cardTypeId);
                jCard.put("innerTypeId", innerTypeId);
                jCard.put("merchantId", cardMerchantId);
                jCard.put("createTime", nowTime);
                jCard.put("modifyTime", nowTime);
                jCard.put("createUserId", user_Id);
                jCard.put("cardBatchId", cardBatchId);
                jCard.put("cardBatchCode", cardNumCode);
                jCard.put("cardTypeCode", cardTypeCode);
                jCard.put("addUser", addUser);

                String cardRandomPwd = "";
                if (randomPwd) {
                    // A pwdLength that is missing or 0 falls back to 8 digits.
                    int pwdLength = jCardBatch.optInt("pwdLength");
                    if (pwdLength == 0) {
                        pwdLength = 8;
                    }

                    cardRandomPwd = CardUtils.genRandomNum(pwdLength);
                    String ran = "";
                    String passran = "";
                    String passwordsha = "";

                    // A SecureRandom double is used as the salt string, and the SHA digest of
                    // password plus salt is stored. The plain password exists only in builder.
                    ran = String.valueOf(new SecureRandom().nextDouble());
                    passran = cardRandomPwd + ran;
                    passwordsha = DigestUtil.digestString(passran, "SHA");
                    jCard.put("pwdRandom", ran);
                    jCard.put("pwdHash", passwordsha);

                } else {
                    // With a shared batch password, the batch's salt and hash are copied, and the
                    // plain text for the listing is decrypted from the batch's "pwd".
                    jCard.put("pwdRandom", jCardBatch.optString("pwdRandom"));
                    jCard.put("pwdHash", jCardBatch.optString("pwdHash"));
                }

                // The rule writes cardNumber into jCard; the id is then derived from innerTypeId
                // and that number.
                generateCardNumberRule.generateCardNumber(jCard, jRule);
                String cardNumber = jCard.optString("cardNumber");

                //生成id
                String id = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
                jCard.put("id", id);

                if (randomPwd) {
                    builder.append(cardNumber + ":" + cardRandomPwd + "\n");
                } else {
                    String decPwd  = Md5Service.decString(jCardBatch.optString("pwd"),"PWD_KEY_PLACEHOLDER");
                    builder.append(cardNumber + ":" + decPwd + "\n");
                }

                // Cards are stored one by one. If an exception stops the loop, the cards already
                // added remain and the next run starts after them.
                IsoneModulesEngine.cardService.addCard(jCard, merchantId, innerTypeId);

            }
            builder.append("\n****************end******************"+ "\n");

            // On failure the batch stays in the generation list and cardGenerated is not set, so
            // the batch can be run again.
            JSONObject jEncryptData = createEncryptData(jCardBatch, builder);
            if(!jEncryptData.optString("code").equals("0"))
            {
                String logInfo = "批次ID为【" + cardBatchId + "】的批次已经全部生产卡完毕，但生成加密文件出现异常，异常信息为："+jEncryptData.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
                return;
            }
            //从生产线中删除
            IsoneModulesEngine.cardBatchService.removeGenerateCardList(cardBatchId, merchantId);

            String logInfo = "批次ID为【" + cardBatchId + "】的批次已经全部顺利完成";
            jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("task生成会员卡异常："+e.getMessage());
        } finally
        {
            StaticPigeonEngine.pigeon.getLock().Unlock(LOCK_KEY);
        }
    }

    /**
     * Creates a key stream and uploads it as the key file, encrypts the builder text with the key
     * bytes, and uploads the result. It then stores both file ids, both full paths and
     * cardGenerated "1" on jCardBatch and saves it with updateCardBatch. Returns code "0" on
     * success or "99" with the exception message.
     */
    private JSONObject createEncryptData(JSONObject jCardBatch, StringBuilder builder) throws Exception
    {
        JSONObject jResult = new JSONObject();
        try
        {
            //生成密钥密钥文件
            CreateKey ck = new CreateKey();
            ByteArrayOutputStream bout = ck.createKeyStream();
            //生成密钥文件
            String fileName = "key" + DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt";
            JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(bout, fileName);
            String keyFilePath = IsoneBaseEngine.fileService.getFullPath(fileObject.optString("fileId"));

            jCardBatch.put("keyFileId", fileObject.optString("fileId"));
            EncryptData enc = new EncryptData();

            byte[] encryptData = enc.createEncryptData(builder.toString().getBytes(), bout.toByteArray());
            ByteArrayInputStream input = new ByteArrayInputStream(encryptData);

            //生成加密文件
            ByteArrayOutputStream encryptDataOut = new ByteArrayOutputStream();
            // Copies the encrypted bytes one at a time into a ByteArrayOutputStream, the stream
            // type passed to uploadFile.
            int ch = '0';
            try
            {
                while ((ch = input.read()) != -1)
                {
                    encryptDataOut.write(ch);
                }
            } catch (Exception ee) {

            }
            fileName = "encrypt" + DateUtil.getLongDate(new Timestamp(System.currentTimeMillis())) + ".txt";
            JSONObject fileEncrypt = IsoneBaseEngine.fileService.uploadFile(encryptDataOut, fileName);
            String encryptFile = IsoneBaseEngine.fileService.getFullPath(fileEncrypt.optString("fileId"));
            jCardBatch.put("encryptFileId", fileEncrypt.optString("fileId"));
            jCardBatch.put("cardGenerated", "1");

            jCardBatch.put("keyFilePath", keyFilePath);
            jCardBatch.put("encryptFile", encryptFile);

            IsoneModulesEngine.cardBatchService.updateCardBatch(jCardBatch);
            jResult.put("code","0");
            jResult.put("msg","生成加密文件成功");
            return jResult;
        } catch (Exception e)
        {
            e.printStackTrace();
            jResult.put("code","99");
            jResult.put("msg",e.getMessage());
        }
        return jResult;
    }

    /**
     * Rebuilds the listing lines for the cards already stored in iSortList. Returns code "101"
     * when a listed card id has no card, "99" on an exception, and "0" otherwise. Lines already
     * appended before a failure remain in builder.
     */
    private JSONObject reSetCardPassword(JSONObject jCardBatch, boolean randomPwd, ISortList iSortList, StringBuilder builder) throws Exception
    {
        JSONObject jResult = new JSONObject();
        try
        {
            List<SortListObject> iList = iSortList.getRange(0, -1);
            for (SortListObject obj : iList) {
                String cardId = obj.getObjid();
                JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
                if(jCard == null)
                {
                    jResult.put("code","101");
                    jResult.put("msg","卡ID为【" + cardId + "】的卡不存在");
                    return jResult;
                }
                String cardNumber = jCard.optString("cardNumber");

                if (randomPwd) {
                    int pwdLength = jCardBatch.optInt("pwdLength");
                    if (pwdLength == 0) {
                        pwdLength = 8;
                    }

                    String cardRandomPwd = CardUtils.genRandomNum(pwdLength);
                    String ran = "";
                    String passran = "";
                    String passwordsha = "";

                    ran = String.valueOf(new SecureRandom().nextDouble());
                    passran = cardRandomPwd + ran;
                    passwordsha = DigestUtil.digestString(passran, "SHA");
                    jCard.put("pwdRandom", ran);
                    jCard.put("pwdHash", passwordsha);
                    // In random mode each existing card gets a new password, salt and hash, saved
                    // straight through the flex object factory under the card's id. This is needed
                    // because the old plain password is not kept anywhere.
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(jCard.optString("id"), jCard.toString());
                    builder.append(cardNumber + ":" + cardRandomPwd + "\n");
                }
                else {
                    // These puts are not saved. Only the decrypted shared password line is added
                    // for cards in this mode.
                    jCard.put("pwdRandom", jCardBatch.optString("pwdRandom"));
                    jCard.put("pwdHash", jCardBatch.optString("pwdHash"));
                    String decPwd = Md5Service.decString(jCardBatch.optString("pwd"),"PWD_KEY_PLACEHOLDER");
                    builder.append(cardNumber + ":" + decPwd + "\n");
                }

            }
            jResult.put("code","0");
            jResult.put("msg","重新生成密码成功");
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code","99");
            jResult.put("msg",e.getMessage());
        }
        return jResult;
    }
}
