/*
 * Holds the settings for one contact feed query: the service, the value list, label, category,
 * value expressions, converter and format. The constructor fixes all of them except the
 * description, and only the label, category and description can change later.
 */
package DrasaVio;

class ContactFeedQuery {
	private ContactService service;
	private String label;
	private String category;
	/**
	 * The constructor does not set this, so it is null until setDescription is called.
	 */
	private String description;
	private ValueExpression leftValue;
	private ValueExpression rightValue;
	private String[] values;
	private ValueConverter converter;
	private String format;

	/**
	 * The argument order puts rightValue before leftValue, the reverse of the field order, so
	 * callers must pass them that way.
	 */
	public ContactFeedQuery(ContactService service, String[] values, String label, String category, ValueExpression rightValue, ValueExpression leftValue, ValueConverter converter, String format) {
		this.service = service;
		this.values = values;
		this.label = label;
		this.category = category;
		this.leftValue = leftValue;
		this.rightValue = rightValue;
		this.converter = converter;
		this.format = format;
	}

	/**
	 * Returns the array this object holds, so a caller's changes to it show up here too.
	 */
	public String[] getValues() {
		return values;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ValueExpression getLeftValue() {
		return leftValue;
	}

	public ValueExpression getRightValue() {
		return rightValue;
	}

	public ValueConverter getConverter() {
		return converter;
	}

	public String getFormat() {
		return format;
	}

	public ContactService getService() {
		return service;
	}

}
