/*
 * Static lookups of delivery tickets and ticket types, plus a validity check, that each start by
 * reading MerchantSysArgumentUtil.isEnableTicketInsulate and, when it is on, hand the call to
 * HttpMallHandler. Locally, a ticket number is resolved by a full-text search capped at one hit,
 * and that hit is then loaded through deliveryTicketService. The list and array forms repeat that
 * single lookup once per number. The array, type and type-list methods catch every exception
 * themselves, while the others let exceptions reach the caller.
 */
package net.taltevan.isone.modules.deliveryticket.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.ticket.DeliveryTicketSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketBatch;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.deliveryticket.httputils.HttpMallHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 提货券工具类. With ticket insulation on (MerchantSysArgumentUtil.isEnableTicketInsulate) the
 * tickets live in the mall and are read through HttpMallHandler; otherwise they are read from this
 * system's own ticket services.
 */
public class DeliveryTicketHelper {

    /**
     * The insulation check runs before the blank check, so a blank number still reaches
     * HttpMallHandler when insulation is on.
     */
    public static DeliveryTicket getTicketByTicketNumber(String objType, String ticketNumber) throws Exception {
        if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
            return HttpMallHandler.getTicketByTicketNumber(objType, ticketNumber);
        }
        // A null, empty or whitespace-only number returns null without searching.
        if (StringUtils.isBlank(ticketNumber)) {
            return null;
        }
        DeliveryTicketSearchArgs args = new DeliveryTicketSearchArgs();
        args.setTicketNumber(ticketNumber);
        // Only the first match is used, so the search is capped at one result.
        args.setFetchCount(1);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(args);
        // A null result, a null hit list or no hits all give null rather than an exception.
        if (results == null || results.getLists() == null || results.getLists().size() == 0) {
            return null;
        }
        // The first hit is handed to deliveryTicketService.getDeliveryTicket, which loads the
        // ticket itself.
        return IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(results.getLists().get(0));
    }

    /**
     * The tickets found, in the order of the numbers; numbers with no ticket are left out.
     */
    public static List<DeliveryTicket> getTicketByTicketNumbers(String objType, List<String> ticketNumbers) throws Exception {
        if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
            return HttpMallHandler.getTicketByTicketNumbers(objType, ticketNumbers);
        }
        List<DeliveryTicket> tickets = new ArrayList<DeliveryTicket>();
        // A null list of numbers gives an empty list, not null.
        if (ticketNumbers == null) {
            return tickets;
        }
        for (String ticketNumber : ticketNumbers) {
            // Each number costs one search and one load. Duplicate numbers are not merged, so [A,
            // A] yields A's ticket twice.
            DeliveryTicket ticket = getTicketByTicketNumber(objType, ticketNumber);
            if (ticket != null) {
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    /**
     * As the list form; a failed lookup is printed and gives an empty list.
     */
    public static List<DeliveryTicket> getTicketByTicketNumbers(String objType, String[] ticketNumbers) {
        // Exceptions from both paths are caught here, so this form declares no checked exception.
        try {
            if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
                List<DeliveryTicket> tickets = HttpMallHandler.getTicketByTicketNumbers(objType, ticketNumbers);
                // A null from the mall handler becomes an empty list.
                return tickets == null ? new ArrayList<DeliveryTicket>() : tickets;
            }
            // Arrays.asList wraps the array without copying it. A null array is passed on as null,
            // which the list form turns into an empty list. The list form checks the insulation
            // flag again.
            return getTicketByTicketNumbers(objType, ticketNumbers == null ? null : Arrays.asList(ticketNumbers));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, whose stack trace has gone to standard error.
        return new ArrayList<DeliveryTicket>();
    }

    /**
     * A failed lookup is printed and gives null.
     */
    public static DeliveryTicketType getDeliveryTicketType(String id) {
        try {
            if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
                return HttpMallHandler.getDeliveryTicketType(id);
            }
            // A null from the service is returned unchanged, so null can mean either not found or
            // a failed call.
            return IsoneModulesEngine.deliveryTicketTypeService.getDeliveryTicketType(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A failed lookup is printed and gives an empty list.
     */
    public static List<DeliveryTicketType> getDeliveryTicketTypes(List<String> ids) {
        try {
            List<DeliveryTicketType> types;
            if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
                types = HttpMallHandler.getDeliveryTicketTypes(ids);
            } else {
                types = IsoneModulesEngine.deliveryTicketTypeService.getDeliveryTicketTypeByIds(ids);
            }
            // A null list from either source falls through to the empty list below, just as an
            // exception does.
            if (types != null) {
                return types;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<DeliveryTicketType>();
    }

    /**
     * Gives each ticket id its check code: "0" usable, "1_1" frozen, "1_2" invalid, "1_3" not
     * activated, "1_4" delivered, "1_5" exchanged, "2" batch frozen, "3" out of its effective
     * time.
     */
    public static JSONObject checkDeliveryTicketsValid(List<DeliveryTicket> deliveryTickets) throws Exception {
        // With insulation on, the mall decides the codes and none of the checks below run.
        if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
            return HttpMallHandler.checkDeliveryTicketsValid(deliveryTickets);
        }
        JSONObject jResult = new JSONObject();
        // A null list gives an empty JSON object, the same result as an empty list.
        if (deliveryTickets == null) {
            return jResult;
        }
        // One timestamp is taken before the loop so that every ticket is judged against the same
        // instant.
        Date now = new Date();
        for (DeliveryTicket ticket : deliveryTickets) {
            // The checks run in a fixed order and the first match wins. A ticket that is both
            // frozen and delivered gets "1_1".
            String code = "0";
            if ("1".equals(ticket.getFrozen())) {
                code = "1_1";
            } else if ("1".equals(ticket.getInvalid())) {
                code = "1_2";
            } else if (!"1".equals(ticket.getActivated())) {
                code = "1_3";
            } else if ("1".equals(ticket.getDelivery())) {
                code = "1_4";
            } else if ("1".equals(ticket.getExchange())) {
                code = "1_5";
            } else {
                // The batch is read only for tickets that passed every ticket-level flag. A
                // missing batch does not block the ticket.
                DeliveryTicketBatch batch = IsoneModulesEngine.deliveryTicketBatchService.getDeliveryTicketBatch(ticket.getTicketBatchId());
                if (batch != null && "1".equals(batch.getFrozen())) {
                    code = "2";
                } else if ((ticket.getEffectiveBegin() != null && now.before(ticket.getEffectiveBegin()))
                        || (ticket.getEffectiveEnd() != null && now.after(ticket.getEffectiveEnd()))) {
                    // A null begin or end leaves that side of the window open. Because before and
                    // after are strict, the exact begin and end instants count as inside.
                    code = "3";
                }
            }
            // Keys are ticket ids, so if two tickets share an id, put keeps only the last code.
            jResult.put(ticket.getId(), code);
        }
        return jResult;
    }
}
