/*
 * Tracks a two-sided bet game with one chat contact and answers game questions from the stored
 * messages. initStatus loads both bets from the latest stored messages of types 1001 and 1002,
 * resetBetStatus puts both back to 3, and compareBet compares only those two static fields, so one
 * of the first two should run for a contact before comparing. The sent/received checks and
 * canStartTruth read the message database directly and leave the static fields alone. The fields
 * are static and shared by all callers, so they hold whatever contact was loaded or reset last.
 */
package com.cyvitro.girlsecret.ccp.group;

import android.text.TextUtils;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;

import java.util.List;

public final class CcpGameHelper {
	/**
	 * 3 is the reset value, which compareBet and the sent/received checks treat as no bet.
	 */
	public static int mMyBet = 3;
	public static int mOtherBet = 3;
	private static final int MAX_NOREPLY_TRUTH_COUNT = 5; 

	public static void initStatus(String userId) {
	    if (!TextUtils.isEmpty(userId)) {
	        // A blank userId leaves both bets at their current values, and so does a missing
	        // message or one without user data.
	        IMChatMessageDetail userMsg = CCPSqliteManager.getInstance().queryLastedMessagesByType(userId, 
                    1001);
	        if (userMsg != null && userMsg.mUserData != null) {
	            mMyBet = userMsg.mUserData.bet;
	        }
	        
	        IMChatMessageDetail otherMsg = CCPSqliteManager.getInstance().queryLastedMessagesByType(userId, 
                    1002);
	        if (otherMsg != null && otherMsg.mUserData != null) {
	            mOtherBet = otherMsg.mUserData.bet;
	        }
	    }
	}
	
	public static void resetBetStatus() {
        mMyBet = 3;
        mOtherBet = 3;
    }

	public static boolean haveReceivedBetContent(String userId) {
	    IMChatMessageDetail otherMsg = CCPSqliteManager.getInstance().queryLastedMessagesByType(userId, 
	    		1002);
	    // A latest message still carrying bet 3 counts as not received, the same as having no
	    // message.
	    if (otherMsg != null && otherMsg.mUserData != null && otherMsg.mUserData.bet != 3) {
	        return true;
	    }
	    
	    return false;
	}

	public static boolean haveSentBetContent(String userId) {
	    IMChatMessageDetail myMsg = CCPSqliteManager.getInstance().queryLastedMessagesByType(userId, 
	    		1001);
	    if (myMsg != null && myMsg.mUserData != null && myMsg.mUserData.bet != 3) {
	        return true;
	    }
	    
	    return false;
	}
	
	// -1: other > mine, 0: other == mine, 1: other < mine; 2: some has none or unknown value
    public static int compareBet() {
        int ret = -1;
        // Example: other 0 and mine 1 gives -1, other 0 and mine 2 gives 1. Any other value
        // outside 0 to 2 for the other side also falls to 2.
        if (CcpGameHelper.mOtherBet == 3
                || CcpGameHelper.mMyBet == 3)
            ret = 2;
        else if (CcpGameHelper.mOtherBet == CcpGameHelper.mMyBet)
            ret = 0;
        else if (CcpGameHelper.mOtherBet == 0) {
            ret = (CcpGameHelper.mMyBet == 1) ? -1 : 1;
        } else if (CcpGameHelper.mOtherBet == 1) {
            ret = (CcpGameHelper.mMyBet == 0) ? 1 : -1;
        } else if (CcpGameHelper.mOtherBet == 2) {
            ret = (CcpGameHelper.mMyBet == 0) ? -1 : 1;
        } else
            ret = 2;
        return ret;
    }

    public static boolean canStartTruth(String contact) {
        String userId = Account.getInstance(SecretApplication.getInstance()).getVoipId();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(contact)) {
            return false;
        }
        // Pages run newest first: a null rowid fetches the first page, and each later page starts
        // below the oldest row of the previous one.
        List<IMChatMessageDetail> msgsList = CCPSqliteManager.getInstance().queryPageMessagesDesc(contact, null);
        String minRowid = null;
        int count = 0;
        while (msgsList != null && !msgsList.isEmpty()) {
            for (IMChatMessageDetail detail : msgsList) {
                // Any message from the contact ends the search. Truth messages from anyone else
                // before it are counted as unanswered. Example: truth, truth, then a contact reply
                // gives count 2 and returns true. Five truth messages with no reply first give
                // false.
                if (contact.equals(detail.getGroupSender()))
                {
                    if (count < MAX_NOREPLY_TRUTH_COUNT)
                        return true;
                }
                else if (detail.isTruth()) {
                    if (++count >= MAX_NOREPLY_TRUTH_COUNT)
                        return false;
                }
            }
            minRowid = msgsList.get(msgsList.size() - 1).mRowId;
            msgsList = CCPSqliteManager.getInstance().queryPageMessagesDesc(contact, minRowid);
        }
        
        // Reached when history runs out, so fewer than five unanswered truth messages still allows
        // a start.
        return count < MAX_NOREPLY_TRUTH_COUNT;
    }
}
