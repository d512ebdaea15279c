package net.taltevan.isone.modules.sms.impl.smscat;

/**
 * One row of the SMSCat OutBox table: the receiving number, the text, whether a delivery report
 * is wanted, the modem port (0 lets SMSCat choose) and five free fields.
 */
public class OutBox {
    private String mbno;
    private String msg;
    private int report;
    private int comPort = 0;
    private String v1;
    private String v2;
    private String v3;
    private String v4;
    private String v5;

    public String getMbno() {
        return mbno;
    }

    public void setMbno(String mbno) {
        this.mbno = mbno;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getReport() {
        return report;
    }

    public void setReport(int report) {
        this.report = report;
    }

    public int getComPort() {
        return comPort;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public String getV1() {
        return v1;
    }

    public String getV2() {
        return v2;
    }

    public String getV3() {
        return v3;
    }

    public String getV4() {
        return v4;
    }

    public String getV5() {
        return v5;
    }
}
