/*
 * Builds one contact in memory and turns it out two ways: toXml renders an Atom entry with gd and
 * gContact elements, and writeTo sends named fields to a FieldWriter. Scalar fields start as empty
 * strings, and an empty value is treated as absent in most places. Multi-valued data sits in
 * Vectors of small value objects, which add methods fill and remove methods thin by rebuilding the
 * Vector from the entries they keep. Each value object renders itself through its own toXml and
 * writeTo.
 */
package DrasaVio;

import java.util.Vector;

class GoogleContact implements FeedEntry {

	/**
	 * Every scalar starts as "" rather than null because toXml calls equals on the five name
	 * parts, and a null there would throw NullPointerException. The setters do not guard against
	 * null.
	 */
	private String fullName = "";
	private String namePrefix = "";
	private String givenName = "";
	private String additionalName = "";
	private String familyName = "";
	private String nameSuffix = "";
	private String notes = "";
	private String nickname = "";
	private String billingInfo = "";
	private String birthday = "";
	private String gender = "";
	private String orgName = "";
	private String orgTitle = "";

	/**
	 * These three never go into the XML; only writeTo emits them.
	 */
	private String selfLink = "";
	private String editLink = "";
	private String photo = "";

	/**
	 * Raw Vectors: each holds only the value type its add method creates, and the casts in toXml,
	 * writeTo and the remove methods rely on that.
	 */
	private Vector phoneNumbers = new Vector();
	private Vector emailAddresses = new Vector();
	private Vector postalAddresses = new Vector();
	private Vector organizations = new Vector();
	/**
	 * Holds plain Strings, which addGroupLink keeps free of exact repeats.
	 */
	private Vector groupLinks = new Vector();
	private Vector relations = new Vector();
	private Vector websites = new Vector();
	private Vector customFields = new Vector();
	private Vector imAccounts = new Vector();
	private Vector events = new Vector();


	/**
	 * Builds the XML in a fixed order: name, nickname, billing, birthday, gender, the work
	 * organization and notes, then each list in turn, with group memberships last. Scalar values
	 * are escaped with StringUtils.escapeXml, and list entries render through their own toXml.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<atom:entry xmlns:atom='http://www.w3.org/2005/Atom' xmlns:gContact='http://schemas.google.com/contact/2008' xmlns:gd='http://schemas.google.com/g/2005'>");
		sb.append("<atom:category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/contact/2008#contact' />");
		// gd:name is always written; when every name field is empty it comes out as an empty
		// fullName inside it.
		sb.append("<gd:name>");
		// fullName is used only when all five parts are empty, and once any part is set it is left
		// out entirely. For example, givenName "Ann" with fullName "Ann Lee" yields only
		// <gd:givenName>Ann</gd:givenName>.
		if (namePrefix.equals("") && givenName.equals("") && additionalName.equals("") && familyName.equals("") && nameSuffix.equals("")) {
			sb.append("<gd:fullName>" + StringUtils.escapeXml(fullName) + "</gd:fullName>");
		} else {
			if (!namePrefix.equals("")) {
				sb.append("<gd:namePrefix>" + StringUtils.escapeXml(getNamePrefix()) + "</gd:namePrefix>");
			}
			if (!givenName.equals("")) {
				sb.append("<gd:givenName>" + StringUtils.escapeXml(getGivenName()) + "</gd:givenName>");
			}
			if (!additionalName.equals("")) {
				sb.append("<gd:additionalName>" + StringUtils.escapeXml(getAdditionalName()) + "</gd:additionalName>");
			}
			if (!familyName.equals("")) {
				sb.append("<gd:familyName>" + StringUtils.escapeXml(getFamilyName()) + "</gd:familyName>");
			}
			if (!nameSuffix.equals("")) {
				sb.append("<gd:nameSuffix>" + StringUtils.escapeXml(getNameSuffix()) + "</gd:nameSuffix>");
			}
		}
		sb.append("</gd:name>");

		if (!StringUtils.isEmpty(nickname)) {
			sb.append("<gContact:nickname>" + StringUtils.escapeXml(nickname) + "</gContact:nickname>");
		}

		if (!StringUtils.isEmpty(billingInfo)) {
			sb.append("<gContact:billingInformation>" + StringUtils.escapeXml(billingInfo) + "</gContact:billingInformation>");
		}

		if (!StringUtils.isEmpty(birthday)) {
			sb.append("<gContact:birthday when='" + StringUtils.escapeXml(birthday) + "'/>");
		}

		if (!StringUtils.isEmpty(gender)) {
			// Gender is lowercased only on output; the stored value keeps its case, and writeTo
			// sends it unchanged.
			sb.append("<gContact:gender value='" + StringUtils.escapeXml(gender.toLowerCase()) + "'/>");
		}

		// The single orgName/orgTitle pair becomes its own work organization element, written
		// apart from and before the entries in the organizations list.
		if (!StringUtils.isEmpty(orgName) || !StringUtils.isEmpty(orgTitle)) {
			sb.append("<gd:organization rel='http://schemas.google.com/g/2005#work'>");
			if (!StringUtils.isEmpty(orgName)) {
				sb.append("<gd:orgName>" + StringUtils.escapeXml(orgName) + "</gd:orgName>");
			}
			if (!StringUtils.isEmpty(orgTitle)) {
				sb.append("<gd:orgTitle>" + StringUtils.escapeXml(orgTitle) + "</gd:orgTitle>");
			}
			sb.append("</gd:organization>");
		}

		// Notes go into the Atom content element as text, not into a gContact element.
		if (!StringUtils.isEmpty(notes)) {
			sb.append("<atom:content type='text'>");
			sb.append(StringUtils.escapeXml(notes));
			sb.append("</atom:content>");
		}

		for (int i = 0; i < phoneNumbers.size(); i++) {
			PhoneNumber pn = (PhoneNumber) phoneNumbers.elementAt(i);
			sb.append(pn.toXml());
		}

		// The order here differs from writeTo: emails follow phone numbers, and custom fields come
		// after organizations.
		for (int i = 0; i < emailAddresses.size(); i++) {
			EmailAddress ea = (EmailAddress) emailAddresses.elementAt(i);
			sb.append(ea.toXml());
		}

		for (int i = 0; i < postalAddresses.size(); i++) {
			PostalAddress pa = (PostalAddress) postalAddresses.elementAt(i);
			sb.append(pa.toXml());
		}

		for (int i = 0; i < organizations.size(); i++) {
			Organization o = (Organization) organizations.elementAt(i);
			sb.append(o.toXml());
		}

		for (int i = 0; i < customFields.size(); i++) {
			CustomField c = (CustomField) customFields.elementAt(i);
			sb.append(c.toXml());
		}

		for (int i = 0; i < websites.size(); i++) {
			Website w = (Website) websites.elementAt(i);
			sb.append(w.toXml());
		}

		for (int i = 0; i < imAccounts.size(); i++) {
			ImAccount w = (ImAccount) imAccounts.elementAt(i);
			sb.append(w.toXml());
		}

		for (int i = 0; i < relations.size(); i++) {
			Relation r = (Relation) relations.elementAt(i);
			sb.append(r.toXml());
		}

		for (int i = 0; i < events.size(); i++) {
			Event w = (Event) events.elementAt(i);
			sb.append(w.toXml());
		}

		// Group links come last, one membership element per stored link.
		for (int i = 0; i < groupLinks.size(); i++) {
			sb.append("<gContact:groupMembershipInfo href='" + StringUtils.escapeXml((String) groupLinks.elementAt(i)) + "'/>");
		}

		sb.append("</atom:entry>");
		return sb.toString();
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getAdditionalName() {
		return additionalName;
	}

	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * Null or empty input returns early and keeps whatever birthday was stored before, so this
	 * setter cannot clear a birthday.
	 */
	public void setBirthday(String birthday) throws SqlException {
		if (birthday == null || birthday.equals("")) {
			return;
		}
		// A value DateParser accepts is normalized to yyyy-MM-dd. Any exception from parsing or
		// formatting stores the input unchanged, so the field may hold text in another format.
		try {
			this.birthday = DateParser.parse(birthday).format("yyyy-MM-dd");
		} catch (Exception ex) {
			this.birthday = birthday;
		}

	}

	public String getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(String billingInfo) {
		this.billingInfo = billingInfo;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgTitle() {
		return orgTitle;
	}

	public void setOrgTitle(String orgTitle) {
		this.orgTitle = orgTitle;
	}

	public String getSelfLink() {
		return selfLink;
	}

	public void setSelfLink(String selfLink) {
		this.selfLink = selfLink;
	}

	public String getEditLink() {
		return editLink;
	}

	public void setEditLink(String editLink) {
		this.editLink = editLink;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Entries are appended in call order, and both toXml and writeTo output them in that order.
	 */
	public void addPhoneNumber(String number, LabelType type, boolean isPrimary) {
		phoneNumbers.add(new PhoneNumber(number, type, isPrimary));
	}

	public int getPhoneNumberCount() {
		return phoneNumbers.size();
	}

	/**
	 * Removes every phone number whose type is the same object as the argument, comparing with !=
	 * rather than equals, and keeps the rest in order. The Vector is cleared and refilled, not
	 * replaced. The other type-keyed remove methods work the same way.
	 */
	public void removePhoneNumber(LabelType type) {
		Vector v = new Vector();
		for (int i = 0; i < phoneNumbers.size(); i++) {
			if (((PhoneNumber) phoneNumbers.elementAt(i)).getType() != type) {
				v.add(phoneNumbers.elementAt(i));
			}
		}
		phoneNumbers.clear();
		phoneNumbers.addAll(v);
	}

	/**
	 * Stops at the first primary entry, and an empty list gives false. Several entries can be
	 * marked primary, since the add methods do not check.
	 */
	public boolean hasPrimaryPhoneNumber() {
		boolean hasPrimary = false;
		for (int i = 0; i < phoneNumbers.size(); i++) {
			if (((PhoneNumber) phoneNumbers.elementAt(i)).isPrimary()) {
				hasPrimary = true;
				break;
			}
		}
		return hasPrimary;
	}

	public void addEmailAddress(String email, EmailLabelType type, boolean isPrimary) {
		emailAddresses.add(new EmailAddress(email, type, isPrimary));
	}

	public int getEmailAddressCount() {
		return emailAddresses.size();
	}

	public void removeEmailAddress(EmailLabelType type) {
		Vector v = new Vector();
		for (int i = 0; i < emailAddresses.size(); i++) {
			if (((EmailAddress) emailAddresses.elementAt(i)).getType() != type) {
				v.add(emailAddresses.elementAt(i));
			}
		}
		emailAddresses.clear();
		emailAddresses.addAll(v);

	}

	public boolean hasPrimaryEmailAddress() {
		boolean hasPrimary = false;
		for (int i = 0; i < emailAddresses.size(); i++) {
			if (((EmailAddress) emailAddresses.elementAt(i)).isPrimary()) {
				hasPrimary = true;
				break;
			}
		}
		return hasPrimary;
	}

	public void addPostalAddress(String address, PostalLabelType type, boolean isPrimary) {
		postalAddresses.add(new PostalAddress(address, type, isPrimary));
	}

	public int getPostalAddressCount() {
		return postalAddresses.size();
	}

	public void removePostalAddress(PostalLabelType type) {
		Vector v = new Vector();
		for (int i = 0; i < postalAddresses.size(); i++) {
			if (((PostalAddress) postalAddresses.elementAt(i)).getType() != type) {
				v.add(postalAddresses.elementAt(i));
			}
		}

		postalAddresses.clear();
		postalAddresses.addAll(v);

	}

	public boolean hasPrimaryPostalAddress() {
		boolean hasPrimary = false;
		for (int i = 0; i < postalAddresses.size(); i++) {
			if (((PostalAddress) postalAddresses.elementAt(i)).isPrimary()) {
				hasPrimary = true;
				break;
			}
		}
		return hasPrimary;
	}

	/**
	 * Adds an organization with only the first value, the type and the flag; the five other fields
	 * are passed as null.
	 */
	public void addOrganizationLabel(String org, LabelType type, boolean isPrimary) {
		organizations.add(new Organization(org, null, null, null, null, null, type, isPrimary));
	}

	public void addOrganization(String org, String title, String department, String orgName, String orgTitle, String orgSymbol, LabelType type, boolean isPrimary) {
		organizations.add(new Organization(org, title, department, orgName, orgTitle, orgSymbol, type, isPrimary));
	}

	public int getOrganizationCount() {
		return organizations.size();
	}

	public void removeOrganization(LabelType type) {
		Vector v = new Vector();
		for (int i = 0; i < organizations.size(); i++) {
			if (((Organization) organizations.elementAt(i)).getType() != type) {
				v.add(organizations.elementAt(i));
			}
		}
		organizations.clear();
		organizations.addAll(v);

	}

	public boolean hasPrimaryOrganization() {
		boolean hasPrimary = false;
		for (int i = 0; i < organizations.size(); i++) {
			if (((Organization) organizations.elementAt(i)).isPrimary()) {
				hasPrimary = true;
				break;
			}
		}
		return hasPrimary;
	}

	/**
	 * Vector.contains uses equals, so only exact, case-sensitive repeats are skipped; "Group" and
	 * "group" are both kept.
	 */
	public void addGroupLink(String groupLink) {
		if (!groupLinks.contains(groupLink)) {
			groupLinks.add(groupLink);
		}
	}

	public int getGroupLinkCount() {
		return groupLinks.size();
	}

	/**
	 * Only group links have a clear method; the other lists shrink only through their remove
	 * methods.
	 */
	public void clearGroupLinks() {
		groupLinks.clear();
	}

	public void addRelation(String relation, RelationLabelType type, boolean isPrimary) {
		relations.add(new Relation(relation, type, isPrimary));
	}

	public int getRelationCount() {
		return relations.size();
	}

	public void removeRelation(RelationLabelType type) {
		Vector v = new Vector();
		for (int i = 0; i < relations.size(); i++) {
			if (((Relation) relations.elementAt(i)).getType() != type) {
				v.add(relations.elementAt(i));
			}
		}
		relations.clear();
		relations.addAll(v);

	}

	public boolean hasPrimaryRelation() {
		boolean hasPrimary = false;
		for (int i = 0; i < relations.size(); i++) {
			if (((Relation) relations.elementAt(i)).isPrimary()) {
				hasPrimary = true;
				break;
			}
		}
		return hasPrimary;
	}

	/**
	 * Unlike the other list adds, a website takes no primary flag, and there is no hasPrimary
	 * check for websites.
	 */
	public void addWebsite(String name, WebsiteType type) {
		websites.add(new Website(name, type));
	}

	public int getWebsiteCount() {
		return websites.size();
	}

	public void removeWebsite(WebsiteType type) {
		Vector v = new Vector();
		for (int i = 0; i < websites.size(); i++) {
			if (((Website) websites.elementAt(i)).getType() != type) {
				v.add(websites.elementAt(i));
			}
		}
		websites.clear();
		websites.addAll(v);

	}

	public void addCustomField(String name, CustomFieldType type) throws SqlException {
		customFields.add(new CustomField(name, type));
	}

	public int getCustomFieldCount() {
		return customFields.size();
	}

	public void removeCustomField(CustomFieldType type) {
		Vector v = new Vector();
		for (int i = 0; i < customFields.size(); i++) {
			if (((CustomField) customFields.elementAt(i)).getType() != type) {
				v.add(customFields.elementAt(i));
			}
		}
		customFields.clear();
		customFields.addAll(v);

	}



	public void addImAccount(String label, String value) {
		imAccounts.add(new ImAccount(label, value));
	}

	/**
	 * Unlike the type-keyed removes, this matches by label and ignores case, so
	 * removeImAccount("Work") drops entries labelled "work" and "WORK". A null argument or a
	 * stored null label throws NullPointerException.
	 */
	public void removeImAccount(String label) {
		Vector v = new Vector();
		for (int i = 0; i < imAccounts.size(); i++) {
			ImAccount ima = (ImAccount) imAccounts.elementAt(i);
			if (!ima.getLabel().toLowerCase().equals(label.toLowerCase())) {
				v.add(imAccounts.elementAt(i));
			}
		}

		imAccounts.clear();
		imAccounts.addAll(v);

	}

	public void addEvent(String label, String startDate, EventType type) {
		events.add(new Event(label, startDate, type));
	}

	/**
	 * Uses the same case-insensitive label match as removeImAccount, applied to events.
	 */
	public void removeEvent(String label) {
		Vector v = new Vector();
		for (int i = 0; i < events.size(); i++) {
			Event wa = (Event) events.elementAt(i);
			if (!wa.getLabel().toLowerCase().equals(label.toLowerCase())) {
				v.add(wa);
			}
		}

		events.clear();
		events.addAll(v);

	}

	/**
	 * Writes the scalar fields first and then each list, in a list order that differs from toXml.
	 */
	public void writeTo(FieldWriter w) throws SqlException {
		// fullname is always written, even when empty. The name parts, nickname, billing info,
		// birthday and gender are written only when non-empty.
		w.writeField("fullname", getFullName());
		if (!StringUtils.isEmpty(namePrefix)) {
			w.writeField("namePrefix", getNamePrefix());
		}

		if (!StringUtils.isEmpty(givenName)) {
			w.writeField("givenName", getGivenName());
		}

		if (!StringUtils.isEmpty(additionalName)) {
			w.writeField("additionalName", getAdditionalName());
		}

		if (!StringUtils.isEmpty(familyName)) {
			w.writeField("familyName", getFamilyName());
		}

		if (!StringUtils.isEmpty(nameSuffix)) {
			w.writeField("nameSuffix", getNameSuffix());
		}

		if (!StringUtils.isEmpty(getNickname())) {
			w.writeField("nickname", getNickname());
		}

		if (!StringUtils.isEmpty(getBillingInfo())) {
			w.writeField("billinginfo", getBillingInfo());
		}

		if (!StringUtils.isEmpty(getBirthday())) {
			w.writeField("birthday", getBirthday());
		}

		if (!StringUtils.isEmpty(getGender())) {
			w.writeField("gender", getGender());
		}

		// These six are written unconditionally, so an empty value still produces a field.
		w.writeField("selflink", getSelfLink());
		w.writeField("editlink", getEditLink());
		w.writeField("photo", getPhoto());
		w.writeField("notes", getNotes());
		w.writeField("orgname", getOrgName());
		w.writeField("orgtitle", getOrgTitle());

		// Custom fields go out before group links and the other lists, whereas toXml places them
		// after organizations.
		for (int i=0;i<customFields.size();i++) {
			((CustomField)customFields.elementAt(i)).writeTo(w);
		}

		// Every group link is written under the same field name "group#", once per link.
		for (int i=0;i<groupLinks.size();i++) {
			w.writeField("group#", (String)groupLinks.elementAt(i));
		}

		for (int i = 0; i < phoneNumbers.size(); i++) {
			((PhoneNumber) phoneNumbers.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < postalAddresses.size(); i++) {
			((PostalAddress) postalAddresses.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < organizations.size(); i++) {
			((Organization) organizations.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < websites.size(); i++) {
			((Website) websites.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < relations.size(); i++) {
			((Relation) relations.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < emailAddresses.size(); i++) {
			((EmailAddress) emailAddresses.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < imAccounts.size(); i++) {
			((ImAccount) imAccounts.elementAt(i)).writeTo(w);
		}

		for (int i = 0; i < events.size(); i++) {
			((Event) events.elementAt(i)).writeTo(w);
		}
	}

}
