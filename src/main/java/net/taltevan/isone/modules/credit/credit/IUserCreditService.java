/*
 * Declares no members, so implementing it requires no methods.
 */
package net.taltevan.isone.modules.credit.credit;

public interface IUserCreditService {

}
