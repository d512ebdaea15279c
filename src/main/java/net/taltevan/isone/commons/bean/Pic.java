/*
 * Plain bean with three string fields: a file id, a watermark file id and a name. Each has a
 * getter and setter, and there is no validation or default value.
 */
package net.taltevan.isone.commons.bean;

public class Pic {
	 String fileId;
	 String watermarkFileId;
	 String name;
	 public String getFileId() {
		 return fileId;
	 }
	 public void setFileId(String fileId) {
		 this.fileId = fileId;
	 }
	 public String getWatermarkFileId() {
		 return watermarkFileId;
	 }
	 public void setWatermarkFileId(String watermarkFileId) {
		 this.watermarkFileId = watermarkFileId;
	 }
	 public String getName() {
		 return name;
	 }
	 public void setName(String name) {
		 this.name = name;
	 }
 
}
