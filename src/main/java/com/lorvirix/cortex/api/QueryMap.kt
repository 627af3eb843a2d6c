/*
 * Extends HashMap so that it also keeps a separate, insertion-ordered set of every key and value
 * pair passed to put. Lookups, size, keys and values come from the map, which holds only the last
 * value per key. The entries property returns the pair set instead, so a consumer that walks
 * entries, as Retrofit's @QueryMap handling does, can see one key with several values.
 */
package com.lorvirix.cortex.api

/**
 * HashMap whose entries view lists every put pair in insertion order.
 */
class QueryMap : HashMap<String, String>(){
    /**
     * The set from mutableSetOf keeps insertion order, and because EntryItem is a data class, an
     * identical key and value put twice is stored only once.
     */
    private val _entries: MutableSet<MutableMap.MutableEntry<String, String>> =
        mutableSetOf<MutableMap.MutableEntry<String,String>>()

    /**
     * Counts distinct keys only, so after put("tag","a") and put("tag","b"), size is 1 while
     * entries holds two items.
     */
    override val size: Int
        get() = super.size

    override fun containsKey(key: String): Boolean {
        return super.containsKey(key)
    }

    override fun containsValue(value: String): Boolean {
        return super.containsValue(value)
    }

    /**
     * Removal changes only the map, and pairs already recorded stay in entries.
     */
    override fun remove(key: String): String? {
        return super.remove(key)
    }

    override fun remove(key: String, value: String): Boolean {
        return super.remove(key, value)
    }

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<String>
        get() = super.values
    override val entries: MutableSet<MutableMap.MutableEntry<String, String>>
        get() = _entries

    override fun get(key: String): String? {
        return super.get(key)
    }

    override fun getOrDefault(key: String, defaultValue: String): String {
        return super.getOrDefault(key, defaultValue)
    }

    override fun put(key: String, value: String): String? {
        _entries.add(EntryItem(key,value))
        return super.put(key, value)
    }

    /**
     * MutableMap Entry Item
     */
    data class EntryItem(private val _key: String, private var _value: String) : MutableMap.MutableEntry<String, String> {
        override val key: String
            get() = _key

        override val value: String
            get() = _value

        /**
         * Changes only this entry object and leaves the map's stored value as it was.
         */
        override fun setValue(newValue: String): String {
            val oldValue = _value
            _value = newValue
            return oldValue
        }
    }

}
