package app.analytics2;

import java.util.ArrayList;
import java.util.List;

/**
 * 同じイベントに関する name & value の集まり
 */
public class EventGroup {
	/**
	 * The list is public and mutable; add appends in call order and keeps duplicate names.
	 */
	public List<NameValue> entries;
	private String name;

    /**
     * 新しくイベントグループを生成する
     * @param name イベント名
     */
	public EventGroup(String name) {
		this.name = name;
		entries = new ArrayList<>();
	}

    /**
     * パラメータを追加する
     * @param name パラメータ名
     * @param value パラメータ値
     */
	public void add(String name, String value) {
		entries.add(new NameValue(name, value));
	}
	
	/**
	 * イベント名を取得する
	 * @return イベント名
	 */
	public String getName() {
		return name;
	}
}
