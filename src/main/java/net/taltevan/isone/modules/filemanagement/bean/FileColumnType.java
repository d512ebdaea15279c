/*
 * Fixed set of file library kinds. Each constant overrides getDesc to give its display label,
 * which the column service uses as the name of a library column when it creates one.
 */
package net.taltevan.isone.modules.filemanagement.bean;

//某个存放文件的栏目
public enum FileColumnType {
    taobao() {
        public String getDesc() {
            return "淘宝图片库";
        }
    },
    jingdong() {
        public String getDesc() {
            return "京东图片库";
        }
    },
    suning() {
        public String getDesc() {
            return "苏宁图片库";
        }
    },
    gewara() {
        public String getDesc() {
            return "格瓦拉图片库";
        }
    },
    localImport() {
        public String getDesc() {
            return "本地商品导入图片库";
        }
    };

    public abstract String getDesc();
}
