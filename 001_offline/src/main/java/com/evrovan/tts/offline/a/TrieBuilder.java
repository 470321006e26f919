/*
 * Builds a double-array trie from a word list sorted by character. build seeds a root range over
 * all keys, and collectSiblings splits a range into child groups by the next character. insert
 * then finds a base offset where every child slot is free, recurses into each child, and stores in
 * check either the child's own offset or a negative leaf value. The base, check and used arrays
 * grow through resize, and firstFree is where the search for a free slot starts. Any failure sets
 * the shared error field, which stops later steps and is returned by build.
 */
package com.evrovan.tts.offline.a;

import java.util.ArrayList;
import java.util.List;

/**
 * 双数组Trie树构建器
 */

public class TrieBuilder {

    // 数组，用来存储双数组Trie树的节点
    private int   base[]    = null;

    // 节点的check值(对应式子中的check)
    private int   check[]   = null;

    // 标志数组，记录已被占用的起始位置，并没有用来与Trie树节点有对应关系
    private boolean used[]    = null;

    // 当前分配节点的最大下标
    private int     size      = 0;

    // 该字典可容纳的最大上限，根据单词数量变化
    private int     capacity  = 0;

    private int[]   values;      // the list of values
    /**
     * Lower bound for the slot scan in insert; it is raised when the scanned region is at least
     * 95% occupied.
     */
    private int     firstFree;   // the minimum of free cells
    private List<String> keys;        // the list of key
    /**
     * When null, key lengths come from String.length().
     */
    private int[]   keyLengths; // array of key lengths
    private int     keyCount;    // the number of keys
    private int     valueCount;  // the number of values
    /**
     * 0 on success, -2 for a value that would not store as negative, -3 for keys out of order.
     */
    int       error;       // the status code
    /** 实体1，辅助生成base数组时的中间实体，可以理解为base数组树节点的父节点 */
    private static class Range {
        /**
         * start and end bound a half-open run of keys in the list; depth is the character position
         * the next split reads.
         */
        int start;
        int end;
        int depth;
        /**
         * The character at the parent's depth plus one, or 0 where the key ends, so a key's end
         * sorts before every character.
         */
        int code;
    }
    
    /**
     * constructor
     */
    public TrieBuilder() {
        error       = 0;
    }
    
    
	/**
	 * trie树resize过程
	 * 
	 * @param newCapacity
	 */
	private int resize(int newCapacity) {
		
		// Copies the first capacity entries, so a newCapacity below capacity would make arraycopy
		// throw.
		int[] base2 = new int[newCapacity];
		int[] check2 = new int[newCapacity];
		boolean used2[] = new boolean[newCapacity];
		
		if (this.capacity > 0){
			System.arraycopy(this.check, 0, check2, 0, this.capacity);
			System.arraycopy(this.base, 0, base2, 0, this.capacity);
			// used is set to null at the end of build, so it is copied only while present.
			if (this.used != null) {
				System.arraycopy(this.used, 0, used2, 0, this.capacity);
			}
		}
		
		this.check = check2;
		this.base = base2;
		this.used = used2;
		
		this.capacity = newCapacity;
		
		return newCapacity;
	}
	
    
    /**
     * @param 
     *    parent : specified node
     *    _siblings : result
     * @return 
     *     the number of siblings
     */
    private int collectSiblings( Range parent, List<Range> _siblings ){
        
        // Once an earlier step has failed, nothing more is collected.
        if( error < 0 ){
            return 0;
        }
     
        int prev = 0;
        
        for( int i = parent.start; i < parent.end; i++ ){
            
            int len = this.keyLengths != null ? this.keyLengths[i] : this.keys.get(i).length();
            
            // A key shorter than depth ended above this node; a range made only of such keys
            // yields no siblings, which insert treats as a leaf.
            if( len < parent.depth ){
                continue;
            }
            
            String tmp = this.keys.get(i);
            
            int cur = 0;
            
            len = this.keyLengths != null ? this.keyLengths[i] : tmp.length();
            
            // For example, keys "ab","ac","b" at depth 0 give codes 98, 98, 99.
            if( len != parent.depth  ){
                cur = tmp.charAt( parent.depth ) + 1;
            }
            
            // Codes must not decrease along the range, which holds only when keys are sorted by
            // character; otherwise the build fails with -3.
            if( prev > cur ) {
                error = -3;
                return 0;
            }
            
            // A new sibling starts at each change of code and closes the previous one here; the
            // example above gives {98,[0,2)} and {99,[2,3)}.
            if( cur != prev || _siblings.size() == 0 ) {
                Range tmp_range = new Range();
                tmp_range.depth = parent.depth + 1;
                tmp_range.code = cur;
                tmp_range.start = i;
                if( _siblings.size() != 0 ) {
                    _siblings.get( _siblings.size() - 1 ).end = i;
                }
                _siblings.add( tmp_range );
            }
            
            prev = cur;
        }
        
        if( _siblings.size() != 0 ) {
            _siblings.get( _siblings.size() - 1).end = parent.end;
        }
        
        return _siblings.size();
    }
    
    
    private int insert( List<Range>  siblings ){
        
        if( error < 0 ){
            return 0;
        }
        
        int begin = 0;
        // pos is incremented before use, so the first candidate slot is max(first code + 1,
        // firstFree) and begin is at least 1.
        int pos   = ( (siblings.get(0).code + 1 ) > this.firstFree ?  (siblings.get(0).code + 1 ) : this.firstFree ) - 1;
        
        int nonzero_num = 0;
        int first   = 0;
        
        if( this.capacity <= pos ){
            resize( pos + 1 );
        }
        
        outer:
        while( true ){
            
            pos++;
            
            if( this.capacity <= pos ){
                resize( pos + 1 );
            }
            
            // Occupied slots are counted to measure density; the first empty one seen becomes
            // firstFree.
            if( base[ pos ] != 0){
                nonzero_num ++;
                continue;
            }else if( first == 0 ){
                this.firstFree = pos;
                first = 1;
            }
            
            // Places the first child in slot pos; every other child goes to begin plus its code.
            begin = pos - siblings.get(0).code;
            
            // Growth factor is the larger of 1.05 and keyCount/(valueCount+1); for example, 1000
            // keys with 9 leaves placed gives 100.
            if( this.capacity <= (begin + siblings.get(siblings.size() - 1).code )  ){
                double l = ( (1.05 > (1.0 * keyCount / (valueCount + 1) )) ? 1.05 : (1.0 * keyCount / (valueCount + 1) ) );
                resize( (int)(this.capacity * l) );
            }
            
            // A begin already taken by another node is skipped, so no two nodes share an offset.
            if( used[begin] ){
                continue;
            }
        
            // Any occupied child slot restarts the scan at the next pos.
            for( int i = 1; i < siblings.size(); i++ ) {
                if( base[begin + siblings.get(i).code] != 0 ) {
                    continue outer;
                }
            }
            break;
        }
        
        // For example, 19 occupied among 20 scanned slots gives 0.95, so firstFree jumps to pos
        // and later scans skip this dense region.
        if( 1.0 * nonzero_num/(pos-this.firstFree + 1) >= 0.95 ) {
            this.firstFree = pos;
        }
        this.used[begin] = true;
        // size stays one past the highest child slot used.
        this.size = (this.size > begin + siblings.get(siblings.size() - 1 ).code + 1 ) ? this.size : begin + siblings.get(siblings.size() - 1 ).code + 1;
        
        // All children are marked before recursing, so deeper inserts see these slots as taken.
        for( int i = 0; i < siblings.size(); i++ ) {
            this.base[begin + siblings.get(i).code] = begin;
        }
        
        for( int i = 0; i < siblings.size(); i++ ) {
            List<Range>  new_siblings = new ArrayList<Range>();
            
            // A child with nothing below is a leaf: check holds -(value)-1, or -(key index)-1
            // without values, so key index 3 stores -4.
            if( collectSiblings( siblings.get(i), new_siblings )  == 0  ){
                this.check[begin + siblings.get(i).code] = this.values != null ? -this.values[siblings.get(i).start] - 1 : -siblings.get(i).start - 1;
                
                // 值为负数时报错
                if( this.values != null &&  (-this.values[siblings.get(i).start] - 1  >= 0 ) ){
                    // A negative value would store a non-negative number, the form used for child
                    // offsets.
                    error = -2;
                    return 0;
                }
                valueCount++;
            } else {
                // Otherwise the children are placed recursively, and check records the base offset
                // they received.
                int h = insert( new_siblings );
                this.check[ begin + siblings.get(i).code ] = h;
            }
        }
        
        return begin;
    }
    
    /**
     * 
     * @param keys 词表，数据源
     * @return  状态码，出错时为负数
     */
    public int  build( List<String> keys ){
        // With no values given, each leaf stores its key index.
        return build( keys, null, null, keys.size());
    }
    
    /**
     * 
     * @param _keys 词表
     * @param _lengths   词表_keys中单词的长度
     * @param _values 词表中每一个单词对应的值
     * @param _keySize 词表长度
     * @return 状态码，出错时为负数
     */
    public int build(List<String> _keys, int[] _lengths, int[] _values, int _keySize) {
        // A key count larger than the list returns 0 without building anything.
        if (_keySize > _keys.size() || _keys == null) {
            return 0;
        }

        keys = _keys;
        keyLengths = _lengths;
        keyCount = _keySize;
        values = _values;
        valueCount = 0;
        // 初始容量为1024 * 1024 * 2
        resize(1024 * 1024 * 2);
        check[0] = 1;
        firstFree = 0;
        Range range = new Range();
        range.start = 0;
        range.end = keyCount;
        range.depth = 0;
        List<Range> siblings = new ArrayList<Range>();
        // The root range spans all keys at depth 0; recursion inside insert builds everything
        // below it.
        collectSiblings(range, siblings);
        insert(siblings);
        // Only base and check are kept after building.
        this.used = null;
        this.keys = null;
        return error;
    }
}
