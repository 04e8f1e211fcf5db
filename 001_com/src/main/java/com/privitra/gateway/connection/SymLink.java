/*
 * Links an id to a resource id with an optional password, parameters and a validity window. The
 * window ends either at an explicit validTo or at an end date that DateUtil.parseTimePeriod
 * derives from the validTime text, counted from validFrom. getValidTo computes that end on demand,
 * and isValid and isExpired both go through it, so a link with neither validTo nor validTime never
 * expires.
 */
package com.privitra.gateway.connection;

import com.privitra.tools.DateUtil;

import java.util.Date;

public class SymLink {

	public static final String VALIDFROM = "validFrom";
	public static final String VALIDTO = "validTo";
	public static final String VALIDTIME = "validTime";
	public static final String COMMENT = "comment";
	public static final String PARAMETERS = "parameters";
	public static final String TERMINATE_ALL = "terminateAll";


	protected String id;

	protected String resourceId;

	/**
	 * Defaults to the moment the link object is created.
	 */
	protected Date validFrom = new Date();

	protected String validTime;

	protected Date validTo;

	protected String password;

	protected String parameters;

	protected String comment;

	protected boolean terminateAll;


	public SymLink() {
		
	}

	public boolean isTerminateAll() {
		return terminateAll;
	}

	public void setTerminateAll(boolean terminateAll) {
		this.terminateAll = terminateAll;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getId(){
		return id;	
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidTime() {
		return validTime;
	}

	public void setValidTime(String validTime) {
		// An explicit validTo takes precedence: the period is applied only while validTo is null.
		// Setting validTime after validTo therefore changes nothing.
		this.validTime = validTime;
		if (validFrom == null)
			validFrom = new Date();

		if (validTo == null && validFrom != null) {
			validTo = DateUtil.parseTimePeriod(validTime, validFrom);
		}
	}

	public Date getValidTo() {
		// Derives the end date lazily from validTime on first access and caches it in validTo.
		if (validTo == null && validTime != null) {
			setValidTime(validTime);
		}
		return validTo;
	}

	
	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isValid() {
		// Valid with no end date; otherwise only strictly between validFrom and the end date.
		Date to = getValidTo();
		if (to == null)
			return true;
		Date current = new Date();

		if (current.before(to) && current.after(validFrom))
			return true;
		return false;
	}

	public boolean isExpired() {
		// Not expired while there is no end date; expired only once the current time is strictly
		// after it.
		Date to = getValidTo();
		if (to == null)
			return false;

		Date current = new Date();

		if (current.after(to))
			return true;

		return false;
	}
	
	public Connection getConnectoin() {
		return UserDataManager.getServerList().getConnectionById(resourceId);				
	}

	public void assign(SymLink link) {
		id = link.id;
		resourceId = link.resourceId;
		password = link.password;
		validFrom = link.validFrom;
		validTime = link.validTime;
		// Calls getValidTo on the source so a period-only link yields its derived end date. The
		// Date objects are shared with the source, not copied.
		validTo = link.getValidTo();
		parameters = link.getParameters();
		comment = link.getComment();
		terminateAll = link.terminateAll;
	}

	@Override
	public String toString() {

		return new StringBuilder("id:").append(id).append(" resourceId:").append(resourceId)

			.append(" validFrom:").append(validFrom).append(" validTo:").append(validTo)

			.append(" validTime:").append(validTime).append(" parameters:")
				.append(parameters).append(" terminateAll:")
				.append(terminateAll)

			.toString();

	}
}
