/*
 * Replays three pending user-account lists through a bbs Client: registrations, edits and
 * deletions, in that order. It does so only when the head_merchant system argument ifDiscuzLogin
 * has value "1". Each list entry's objid carries the call's arguments. An entry is deleted from
 * its list only when the client's reply parses to the success value, so failed entries stay for a
 * later run. The isRunning flag under LOCK_KEY turns overlapping calls into immediate returns and
 * is cleared in finally.
 */
package net.taltevan.isone.lucene.process;

import com.fivestars.interfaces.bbs.client.Client;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SynDiscuzProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "SynDiscuzProcess";
    private static Log log = LogFactory.getLog(SynDiscuzProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            JSONObject ifDiscuzLogin = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "ifDiscuzLogin");
            // A missing argument or any value other than "1" skips all three lists but still
            // prints the completion line.
            if (ifDiscuzLogin != null && "1".equals(ifDiscuzLogin.optString("value"))) {
                Client client = new Client();
                ISortList listObject;
                List<SortListObject> register_list;
                List<SortListObject> register_listBak;
                //注册discuz用户
                listObject = StaticPigeonEngine.pigeon.getListFactory().getList("discuz_register_list", true);
                register_list = listObject.getRange(0, -1);
                register_listBak = new ArrayList();
                if (register_list.size() > 0) {
                    for (SortListObject registerSort : register_list) {
                        String register = registerSort.getObjid();
                        // The character class makes the pipe literal rather than regex
                        // alternation. Java's split also drops trailing empty fields, so "a|b|"
                        // gives two fields and is skipped by the length check.
                        String[] registerData = register.split("[|]");
                        if (registerData.length == 3) {
                            try {
                                String returns = client.uc_user_register(registerData[0], registerData[1], registerData[2]);
                                // Success is a positive uid. A non-numeric reply throws
                                // NumberFormatException, which the empty catch swallows, so the
                                // entry stays queued.
                                int $uid = Integer.parseInt(returns);
                                if ($uid > 0) {
                                    register_listBak.add(registerSort);
                                }
                            } catch (Exception $ex) {
                            }
                        }
                    }
                    // Deletion waits until all register calls are done and removes only the
                    // entries that succeeded.
                    for (SortListObject registerDataBak : register_listBak) {
                        listObject.delete(registerDataBak);
                    }
                }

                //更新discuz用户
                listObject = StaticPigeonEngine.pigeon.getListFactory().getList("discuz_edit_list", true);
                List<SortListObject> edit_list = listObject.getRange(0, -1);
                List<SortListObject> edit_listBak = new ArrayList();
                if (edit_list.size() > 0) {
                    for (SortListObject editSort : edit_list) {
                        String edit = editSort.getObjid();
                        String[] editrData = edit.split("[|]");
                        // Edit entries need exactly four pipe-separated fields, and a reply of "1"
                        // counts as success.
                        if (editrData.length == 4) {
                            try {
                                String returns = client.uc_user_edit(editrData[0], editrData[1], editrData[2], editrData[3], 1, "", "");
                                int $result = Integer.parseInt(returns);
                                if ($result == 1) {
                                    edit_listBak.add(editSort);
                                }
                            } catch (Exception $ex) {
                            }
                        }
                    }
                    // The listObject variable now holds discuz_edit_list, so these deletions go to
                    // that list rather than the register list.
                    for (SortListObject editDataBak : edit_listBak) {
                        listObject.delete(editDataBak);
                    }
                }

                //删除discuz用户
                listObject = StaticPigeonEngine.pigeon.getListFactory().getList("discuz_delete_list", true);
                List<SortListObject> delete_list = listObject.getRange(0, -1);
                List<SortListObject> delete_listBak = new ArrayList();
                if (delete_list.size() > 0) {
                    for (SortListObject deleteSort : delete_list) {
                        String $discuzId = deleteSort.getObjid();
                        // Delete entries use the whole objid without splitting; blank ones are
                        // skipped and stay in the list.
                        if (StringUtils.isNotBlank($discuzId)) {
                            try {
                                String returns = client.uc_user_delete($discuzId);
                                int $uid = Integer.parseInt(returns);
                                if ($uid == 1) {
                                    delete_listBak.add(deleteSort);
                                }
                            } catch (Exception $ex) {
                            }
                        }
                    }
                    for (SortListObject deleteDataBak : delete_listBak) {
                        listObject.delete(deleteDataBak);
                    }
                }
            }
            // Printed whenever no exception escapes, including when ifDiscuzLogin disables the
            // sync.
            System.out.println("synchronized...Discuz....ok");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
