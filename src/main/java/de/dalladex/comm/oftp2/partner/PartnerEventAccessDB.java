/*
 * Reads, writes and deletes a partner's event settings in the partnerevent table, one row per
 * event type with its on/off flag, process type and parameter list. Loading copies each row into
 * the partner's PartnerEventInformation. Storing first deletes all rows of the partner and then
 * inserts the current events, so the table is fully replaced. Parameter lists sit in one text
 * column as Base64 tokens joined by spaces. Every method works on a connection passed in by the
 * caller and never commits, so the transaction stays with the caller.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.exec.ProcessingEvent;
import de.dalladex.util.security.Base64;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Provides access to the table partnerevent
 */
public class PartnerEventAccessDB {

	private final Logger logger = Logger.getLogger("de.dalladex.oftp2");

	/**
	 * Loads the partner event information and inserts them into the partner
	 * object
	 */
	public void loadPartnerEvents(Partner partner, Connection configConnectionNoAutoCommit) throws Exception {
		PreparedStatement statement = null;
		ResultSet result = null;
		PartnerEventInformation eventInfo = partner.getPartnerEvents();
		try {
			statement = configConnectionNoAutoCommit.prepareStatement(
					"SELECT * FROM partnerevent WHERE partnerid=?");
			statement.setInt(1, partner.getDBId());
			result = statement.executeQuery();
			// Rows are matched by the partner's database id; each row overwrites the flag, process
			// type and parameters of its event type, and event types without a row keep whatever
			// the object already holds.
			while (result.next()) {
				int eventType = result.getInt("eventtype");
				// Any nonzero useevent value counts as enabled.
				eventInfo.setUse(eventType, result.getInt("useevent") != 0);
				eventInfo.setProcess(eventType, result.getInt("processtype"));
				eventInfo.setParameter(eventType, this.deserializeList(result.getString("parameterlist")));
			}
		} finally {
			// Close failures are reported as system failures and not rethrown, so they cannot
			// replace an exception from the query.
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
				}
			}
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
				}
			}
		}
	}

	/**
	 * Serializes a string list to a more or less one string
	 */
	private String serializeList(List<String> list) {
		// Each entry is encoded separately so that it may itself contain spaces: entries "a b" and
		// "c" become two Base64 tokens joined by one space, which deserializeList splits apart
		// again.
		StringBuilder builder = new StringBuilder();
		for (String entry : list) {
			if (builder.length() > 0) {
				builder.append(" ");
			}
			builder.append(Base64.encode(entry.getBytes(StandardCharsets.UTF_8)));
		}
		return (builder.toString());
	}

	/**
	 * De-serializes a string list from a more or less one string
	 */
	private List<String> deserializeList(String entry) {
		List<String> list = new ArrayList<String>();
		// A NULL column, as written for events without parameters, yields an empty list.
		if (entry == null) {
			return (list);
		}
		String[] entryArray = entry.split(" ");
		for (String singleEntry : entryArray) {
			byte[] decodedBytes = Base64.decode(singleEntry);
			// A single token that fails to decode discards the whole list rather than returning
			// the part decoded so far.
			if (decodedBytes == null) {
				return (new ArrayList<String>());
			}
			list.add(new String(decodedBytes, StandardCharsets.UTF_8));
		}
		return (list);
	}

	/**
	 * Stores the partner event information as child data in the partner data
	 * object
	 */
	public void storePartnerEvents(Partner partner, Connection configConnectionNoAutoCommit) throws Exception {
		// Deleting first turns the insert loop into a full replacement; since nothing is committed
		// here, the caller's commit or rollback covers both the delete and the inserts.
		this.deletePartnerEvents(partner, configConnectionNoAutoCommit);
		PartnerEventInformation partnerEvents = partner.getPartnerEvents();
		List<ProcessingEvent> processingList = partnerEvents.getProcessingEventsAsList();
		for (ProcessingEvent event : processingList) {
			if( !event.isEnabled() && !event.hasParameter()){
				//don't store it if usage is disabled and no parameter is set
				continue;
			}
			PreparedStatement insertStatement = null;
			try {
				insertStatement = configConnectionNoAutoCommit.prepareStatement(
						"INSERT INTO partnerevent(partnerid,eventtype,processtype,useevent,parameterlist)VALUES(?,?,?,?,?)");
				insertStatement.setInt(1, partner.getDBId());
				insertStatement.setInt(2, event.getEventType());
				insertStatement.setInt(3, event.getProcessType());
				// Stored as 1 or 0, which loadPartnerEvents reads back through its nonzero test.
				insertStatement.setInt(4, event.isEnabled() ? 1 : 0);
				// Without a parameter the column is set to NULL, which deserializeList turns back
				// into an empty list.
				if (partnerEvents.hasParameter(event.getEventType())) {
					insertStatement.setString(5, this.serializeList(event.getParameter()));
				} else {
					insertStatement.setNull(5, java.sql.Types.VARCHAR);
				}
				insertStatement.executeUpdate();
			} finally {
				if (insertStatement != null) {
					try {
						insertStatement.close();
					} catch (Exception e) {
						SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
					}
				}
			}
		}
	}

	/**
	 * Deletes the partner event information in the database
	 */
	public void deletePartnerEvents(Partner partner, Connection configConnectionNoAutoCommit) throws Exception {
		PreparedStatement statement = null;
		try {
			statement = configConnectionNoAutoCommit.prepareStatement(
					"DELETE FROM partnerevent WHERE partnerid=?");
			statement.setInt(1, partner.getDBId());
			statement.executeUpdate();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
				}
			}
		}
	}

}
