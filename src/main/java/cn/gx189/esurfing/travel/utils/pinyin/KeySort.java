/*
 * Contract for pulling a key of type K out of a value of type V.
 */
package cn.gx189.esurfing.travel.utils.pinyin;

public interface KeySort<K, V> {

	public K getKey(V bean);
}
