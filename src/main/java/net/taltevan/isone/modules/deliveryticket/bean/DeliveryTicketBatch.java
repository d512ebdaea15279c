/*
 * Describes a batch of tickets using the same kind of plain fields and accessors: a name, a type
 * id, password settings, status flags with user and time, generated and invalid flags, a quantity,
 * file references and two date ranges. Several field names repeat those on DeliveryTicket, such as
 * frozen, activated, returnStatus and effectiveBegin, but nothing here copies batch values onto
 * tickets. Flags and pwdLength are Strings, so any parsing happens in callers. Fields have package
 * access.
 */
package net.taltevan.isone.modules.deliveryticket.bean;

import java.util.Date;

public class DeliveryTicketBatch extends GeneralObject
{
    String name;
    String ticketTypeId;
    /**
     * isRandomPwd is exposed as getRandomPwd and setRandomPwd. pwdLength beside it is text, so a
     * caller that needs a number must parse it, and a non-numeric value only fails at that point.
     */
    String isRandomPwd;
    String pwdLength;
    /**
     * The batch password is stored as given, and no password generation happens in this class.
     */
    String password;
    String frozen;
    String activated;
    String returnStatus;
    Date returnStatusTime;
    Date frozenTime;
    String frozenUserId;
    Date activatedTime;
    String activatedUserId;
    /**
     * isGenerated follows the same accessor pattern as isRandomPwd, so its bean property is
     * "generated".
     */
    String isGenerated;
    String batchCoding;
    String isVirtual;
    String isInvalid;
    /**
     * A primitive long starting at 0, so an unset batch reports 0 rather than null. The setter
     * accepts any value, including negative ones.
     */
    long quantity = 0;
    /**
     * Each file path and its Id field are independent strings, and setting one leaves the other
     * untouched.
     */
    String keyFilePath;
    String encryptFile;
    String keyFileId;
    String encryptFileId;

    /**
     * There are two date ranges, effective and activated, each stored as given with no ordering
     * check. The getters return the same mutable Date objects that were set.
     */
    Date effectiveBegin;
    Date effectiveEnd;
    Date activatedBegin;
    Date activatedEnd;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTicketTypeId()
    {
        return ticketTypeId;
    }

    public void setTicketTypeId(String ticketTypeId)
    {
        this.ticketTypeId = ticketTypeId;
    }

    public String getRandomPwd()
    {
        return isRandomPwd;
    }

    public void setRandomPwd(String randomPwd)
    {
        isRandomPwd = randomPwd;
    }

    public String getPwdLength()
    {
        return pwdLength;
    }

    public void setPwdLength(String pwdLength)
    {
        this.pwdLength = pwdLength;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getFrozen()
    {
        return frozen;
    }

    public void setFrozen(String frozen)
    {
        this.frozen = frozen;
    }

    public String getActivated()
    {
        return activated;
    }

    public void setActivated(String activated)
    {
        this.activated = activated;
    }

    public String getReturnStatus()
    {
        return returnStatus;
    }

    public void setReturnStatus(String returnStatus)
    {
        this.returnStatus = returnStatus;
    }

    public Date getReturnStatusTime()
    {
        return returnStatusTime;
    }

    public void setReturnStatusTime(Date returnStatusTime)
    {
        this.returnStatusTime = returnStatusTime;
    }

    public Date getFrozenTime()
    {
        return frozenTime;
    }

    public void setFrozenTime(Date frozenTime)
    {
        this.frozenTime = frozenTime;
    }

    public String getFrozenUserId()
    {
        return frozenUserId;
    }

    public void setFrozenUserId(String frozenUserId)
    {
        this.frozenUserId = frozenUserId;
    }

    public Date getActivatedTime()
    {
        return activatedTime;
    }

    public void setActivatedTime(Date activatedTime)
    {
        this.activatedTime = activatedTime;
    }

    public String getActivatedUserId()
    {
        return activatedUserId;
    }

    public void setActivatedUserId(String activatedUserId)
    {
        this.activatedUserId = activatedUserId;
    }

    public long getQuantity()
    {
        return quantity;
    }

    public void setQuantity(long quantity)
    {
        this.quantity = quantity;
    }

    public Date getEffectiveBegin()
    {
        return effectiveBegin;
    }

    public void setEffectiveBegin(Date effectiveBegin)
    {
        this.effectiveBegin = effectiveBegin;
    }

    public Date getEffectiveEnd()
    {
        return effectiveEnd;
    }

    public void setEffectiveEnd(Date effectiveEnd)
    {
        this.effectiveEnd = effectiveEnd;
    }

    public Date getActivatedBegin()
    {
        return activatedBegin;
    }

    public void setActivatedBegin(Date activatedBegin)
    {
        this.activatedBegin = activatedBegin;
    }

    public Date getActivatedEnd()
    {
        return activatedEnd;
    }

    public void setActivatedEnd(Date activatedEnd)
    {
        this.activatedEnd = activatedEnd;
    }

    public String getGenerated()
    {
        return isGenerated;
    }

    public void setGenerated(String generated)
    {
        isGenerated = generated;
    }

    public String getBatchCoding()
    {
        return batchCoding;
    }

    public void setBatchCoding(String batchCoding)
    {
        this.batchCoding = batchCoding;
    }

    public String getVirtual()
    {
        return isVirtual;
    }

    public void setVirtual(String aVirtual)
    {
        isVirtual = aVirtual;
    }

    public String getInvalid()
    {
        return isInvalid;
    }

    public void setInvalid(String invalid)
    {
        isInvalid = invalid;
    }

    public String getKeyFilePath()
    {
        return keyFilePath;
    }

    public void setKeyFilePath(String keyFilePath)
    {
        this.keyFilePath = keyFilePath;
    }

    public String getEncryptFile()
    {
        return encryptFile;
    }

    public void setEncryptFile(String encryptFile)
    {
        this.encryptFile = encryptFile;
    }

    public String getKeyFileId() {
        return keyFileId;
    }

    public void setKeyFileId(String keyFileId) {
        this.keyFileId = keyFileId;
    }

    public String getEncryptFileId() {
        return encryptFileId;
    }

    /**
     * Like keyFileId, this field can stay null while its matching file field is set, because each
     * setter touches only its own field.
     */
    public void setEncryptFileId(String encryptFileId) {
        this.encryptFileId = encryptFileId;
    }
}
