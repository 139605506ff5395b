package cn.gx189.esurfing.travel.utils.pinyin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkGroupGroupMemberPinyinListTest {

    @Test
    public void namesAreGroupedByTheFirstLetterOfTheirPinyinInLetterOrder() {
        TalkGroupGroupMemberPinyinList assort = new TalkGroupGroupMemberPinyinList();
        for (String name : new String[] {"张三", "bob", "李四", "Alice", "刘洋", "1号"}) {
            assort.getHashList().add(name);
        }
        assort.getHashList().sortKeyComparator(new LanguageComparatorCN());

        assertEquals("Z", assort.getFirstChar("张三"));
        assertEquals("B", assort.getFirstChar("bob"));
        assertEquals("#", assort.getFirstChar("1号"));
        // one group per letter ("李四" and "刘洋" share L), in letter order
        assertEquals(0, assort.getHashList().indexOfKey("#"));
        assertEquals(1, assort.getHashList().indexOfKey("A"));
        assertEquals(2, assort.getHashList().indexOfKey("B"));
        assertEquals(3, assort.getHashList().indexOfKey("L"));
        assertEquals(4, assort.getHashList().indexOfKey("Z"));
        assertEquals(-1, assort.getHashList().indexOfKey("M"));
    }
}
