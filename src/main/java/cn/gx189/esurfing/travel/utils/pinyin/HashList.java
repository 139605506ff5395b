package cn.gx189.esurfing.travel.utils.pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values grouped under the key that a KeySort gives each of them. The keys keep a list order, so a
 * key's index is the position of its group once the keys are sorted like the groups shown.
 */
public class HashList<K, V> {

	private KeySort<K, V> keySort;
	private List<K> keyArr = new ArrayList<K>();
	private Map<K, List<V>> map = new HashMap<K, List<V>>();

	public HashList(KeySort<K, V> keySort) {
		this.keySort = keySort;
	}

	/** Adds the value to the group of its key, making the group when the key is new. */
	public void add(V value) {
		K key = keySort.getKey(value);
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
			keyArr.add(key);
		}
		list.add(value);
	}

	public void sortKeyComparator(Comparator<K> comparator) {
		Collections.sort(keyArr, comparator);
	}

	/** The position of the key's group, or -1 when no value has that key. */
	public int indexOfKey(K key) {
		return keyArr.indexOf(key);
	}
}
