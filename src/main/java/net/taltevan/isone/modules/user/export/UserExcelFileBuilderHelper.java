/*
 * Builds sheet rows for the plain user export: a title row per sheet and one row per user. The
 * base class calls writeRowTitleInf when it opens a sheet and doWriteUserRow for each user. Both
 * read the shared exportFields, so a field's title and its data cells use the same column index.
 * With configured fields each property picks a conversion (region path, gender label, education
 * lookup, time format, yes/no status, referrer login, source); without them the row copies the raw
 * values of DEFAULT_PROPERTIES.
 */
package net.taltevan.isone.modules.user.export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.JSONObject;

public class UserExcelFileBuilderHelper extends UserExcelHelper {

    Map<Integer, String> paymentMap = new HashMap<Integer, String>();
    List<String> paymentIds = new ArrayList<String>();
    /**
     * The user's values for the default columns, in the order of the default title row.
     */
    static final String DEFAULT_PROPERTIES = "id,loginId,realName,nickName,gender,email,mobilPhone,"
            + "region,address,postalCode,education,description,createTime,lastModifiedTime,checkedphoneStatus,checkedemailStatus,parentId";

    @Override
    void init() {

    }

    /**
     * 是否获取定制化的字段信息
     *
     * @return
     */
    private boolean isConfig() {
        // An empty array, the base class's initial value, counts as unconfigured and selects the
        // default columns.
        if (getExportFields() != null && getExportFields().length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle) {
        if (sheet == null) {
            return;
        }
        Row row = sheet.createRow(0);

        if (isConfig()) {
            for (int i = 0; i < getExportFields().length(); i++) {
                JSONObject obj = getExportFields().optJSONObject(i);
                Cell cell = row.createCell(i);
                cell.setCellStyle(hssfCellStyle);
                cell.setCellValue(obj.optString("title"));
                // columnWidth is passed unchanged, in POI units of 1/256 of a character, so 5120
                // means 20 characters. A missing value keeps the sheet's default width.
                if (obj.has("columnWidth")) {
                    sheet.setColumnWidth(i, obj.optInt("columnWidth"));
                }
            }
        } else {
            // String.split drops the trailing empty string, so this gives 17 titles, one for each
            // DEFAULT_PROPERTIES name in the same order; unlike configured titles they get no cell
            // style.
            StringBuilder nameUserStr = new StringBuilder();
            nameUserStr.append("会员ID,登录帐号,真实姓名,昵称,性别,邮箱,手机,")
                    .append("所在地区,详细地址,邮政编码,教育程度,个人描述,注册时间,最后修改时间,是否手机验证,是否邮箱验证,推存人,");
            String[] nameUserSt = nameUserStr.toString().split(",");
            int userLength = nameUserSt.length;
            for (int i = 0; i < userLength; i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(nameUserSt[i]);
            }
        }

    }

    @Override
    int doWriteUserRow(JSONObject jUser, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception {
        // The new row's index is the number of rows already present, so the first user on a sheet
        // lands at index 1, under the title.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        doWriteOneUserRowInfo(row, jUser);
        // Returns the k passed in; the caller passes 1 and adds the result to its total, so each
        // user counts as one.
        return k++;
    }

    /**
     * 写一个用户的信息至excel单元格里
     *
     * @param row
     * @param jUser
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    private void doWriteOneUserRowInfo(Row row, JSONObject jUser) throws Exception {

        List<String> cellDatas = new ArrayList<String>();
        Map<String, String> values = jUser.getObjectMap();
        int i = 0;

        JSONObject userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        if (isConfig()) {
            int index = 0;
            for (int j = 0; j < getExportFields().length(); j++) {
                JSONObject obj = getExportFields().optJSONObject(j);
                // Every configured field gets a cell, whatever the number of user properties.
                if (obj != null) {
                    // The cell index is the field's list position, matching its title; a null
                    // entry gets no cell, which leaves that column empty.
                    Cell cell = row.createCell(j);
                    String proName = obj.optString("property");
                    String proValue = "";
                    if (proName.equals("region")) {
                        if (StringUtils.isNotBlank(jUser.optString(proName))) {
                            try {

                                // Failures are printed and leave the cell empty, so one bad region
                                // does not stop the export.
                                proValue = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jUser.optString(proName), "col_region", "-");
                            } catch (Exception e) {
                                System.out.println("...........................................exportUsers.jsp....error region=" + jUser.optString(proName));
                                e.printStackTrace();
                            }
                        }
                    } else if (proName.equals("gender")) {
                        // "0" gives the male label, "1" the female one, and anything else, a
                        // missing value included, the undisclosed label.
                        proValue = jUser.optString(proName).equals("0") ? "男" : (jUser.optString(proName).equals("1") ? "女" : "保密");
                    } else if (proName.equals("education")) {
                        if (StringUtils.isNotBlank(jUser.optString(proName))) {
                            // The education value keys flex content that must parse as JSON, whose
                            // "value" field becomes the cell; an exception here is not caught and
                            // ends the export through the caller's error handling.
                            String educateStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(jUser.optString(proName));
                            proValue = new JSONObject(educateStr).optString("value");
                        } else {
                            proValue = "";
                        }
                    } else if (proName.contains("Time")) {
                        String colTitle = obj.optString("title");
                        long longTime = jUser.optLong(proName);
                        Date time = new Date(longTime);
                        SimpleDateFormat fmtD = new SimpleDateFormat("yyyy MM dd");
                        SimpleDateFormat fmtT = new SimpleDateFormat("HH:mm:ss");
                        // The column title, not the property, picks the format: a title containing
                        // "日期" shows the date, any other title only the time of day; optLong gives
                        // 0 for a missing value, so such cells show the epoch.
                        if (colTitle.contains("日期")) {
                            proValue = fmtD.format(time);
                        } else {
                            proValue = fmtT.format(time);
                        }
                    } else if ("checkedemailStatus".equals(proName)) {
                        proValue = jUser.optString(proName);
                        if ("1".equals(proValue)) {
                            proValue = "是";
                        } else {
                            proValue = "否";
                        }
                    } else if ("checkedphoneStatus".equals(proName)) {
                        proValue = jUser.optString(proName);
                        if ("1".equals(proValue)) {
                            proValue = "是";
                        } else {
                            proValue = "否";
                        }
                    } else if ("parentId".equals(proName)) {
                        // The raw referrer id is kept when the lookup finds nobody or throws; a
                        // found user gives its loginId, or its id if loginId is blank.
                        proValue = jUser.optString(proName);
                        if (StringUtils.isNotBlank(proValue)) {
                            try {
                                JSONObject tempUser = IsoneModulesEngine.memberService.getUser(proValue);
                                if (tempUser != null) {
                                    proValue = tempUser.optString("loginId");
                                    if (StringUtils.isBlank(proValue)) {
                                        proValue = tempUser.optString("id");
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("......................................parentId UsersError = " + proValue);
                                e.printStackTrace();
                            }
                        }
                    } else if ("source".equals(proName)) {
                        // A null source config, read once per row above, leaves this cell empty;
                        // otherwise the first two source parts are written as "a:b".
                        if (userSourceConfig != null) {
                            String[] sourceData = UserUtil.getUserSource(userSourceConfig, jUser);
                            proValue = sourceData[0] + ":" + sourceData[1];
                        }
                    } else {
                        proValue = jUser.optString(proName);
                    }
                    cell.setCellValue(new XSSFRichTextString(proValue));
                    index++;
                }
            }
            index--;
        } else {
            // Default mode copies raw strings with none of the conversions above, so gender shows
            // "0" or "1" and times show their raw stored value.
            for (String property : DEFAULT_PROPERTIES.split(",")) {
                cellDatas.add(jUser.optString(property));
            }
            for (String cellData : cellDatas) {
                Cell cell = row.createCell(i++);
                try {
                    cell.setCellValue(new XSSFRichTextString(cellData));
                } catch (Exception e) {
                    System.out.println("......................................dirty cellData = " + cellData);
                    e.printStackTrace();
                }
            }
        }
    }

}
