/*
 * Hands out three independent counters as decimal strings, each starting at 100. The group-key
 * counter may start offset, so grps 5 makes the first key "105". Every getter returns the current
 * value and then advances it, so a sequence stays unique only while one instance is shared.
 */
package net.taltevan.isone.importtools;

final class PigeonPosBuilder {
    int pos_attr = 100;

    int pos_sv = 100;

    int key_attrGroup = 100;

    public static PigeonPosBuilder getClassPPB(int grps) {
        return new PigeonPosBuilder(grps);
    }

    public static PigeonPosBuilder getClassPPB0() {
        return new PigeonPosBuilder();
    }

    public PigeonPosBuilder(int grps) {
        this.key_attrGroup += grps;
    }

    public PigeonPosBuilder() {

    }

    public String getPosAttr() {
        String val = String.valueOf(pos_attr);
        this.pos_attr += 1;
        return val;
    }

    public String getPosSv() {
        String val = String.valueOf(pos_sv);
        this.pos_sv += 1;
        return val;
    }

    public String getKeyAttrGroup() {
        String val = String.valueOf(this.key_attrGroup);
        this.key_attrGroup += 1;
        return val;
    }
}
