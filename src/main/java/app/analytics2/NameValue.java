package app.analytics2;

/**
 * 項目名と値の組
 */
public class NameValue {
	/**
	 * Both fields are set only in the constructor and have no setters, so a pair never changes
	 * after creation.
	 */
	private String value;
	private String key;

    /**
     * 項目を基にNameValueを初期化する。
     *
     * @param key 項目名
     * @param value 項目の値
     */
	public NameValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

    /**
     * @return 登録された値
     */
	public String getValue() {
		return value;
	}

    /**
     * @return 登録された項目名
     */
	public String getKey() {
		return key;
	}
}
