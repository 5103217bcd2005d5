/*
 * Feeds updategram XML with three sync blocks to UpdategramParser and checks the SQL each item
 * becomes: a before/after pair gives an UPDATE, a before alone a DELETE, an after alone an INSERT.
 * It also checks the temp-table form, the MERGE text read back through SqlCommand.parse, and
 * isUniform on two blocks.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UpdategramParserTest {
    @Test
    void kindsBlocksAndMerge() throws Exception {
        SyncBlock[] blocks = new UpdategramParser("<root><sync><before><T Id='1' A='x'/></before><after><T A='y'/></after></sync>"
                + "<sync><before><T Id='2'/><T Id='3'/></before></sync><sync><after><T A='p'/><T A='q'/></after></sync></root>").getSyncBlocks();
        assertEquals(3, blocks.length);
        SyncBlock.Item update = blocks[0].get(0);
        assertEquals("UPDATE [T] SET [A] = @a0 WHERE [A] = @b0 AND [Id] = @b1", update.toSql(false));
        // Parameter b0 carries the before value of A, so the WHERE clause matches the row as it
        // was.
        assertEquals("x", update.parameters.get("b0"));
        assertEquals("DELETE FROM [T] WHERE [Id] = @b0", blocks[1].get(1).toSql(false));
        assertEquals("3", blocks[1].get(1).parameters.get("b0"));
        assertEquals("INSERT INTO [T] ([A]) VALUES (@a0)", blocks[2].get(0).toSql(false));
        assertEquals("INSERT INTO [T#Temp] ([A]) VALUES (@a0)", blocks[2].get(0).toSql(true));
        assertTrue(blocks[1].isUniform());
        SqlCommand merge = SqlCommand.parse(blocks[2].get(0).toMergeSql());
        assertEquals("T#Temp", merge.getFromSource().tableName);
        assertEquals("T", merge.getInsert().tableName);
        assertFalse(new UpdategramParser("<sync><before><T a='1'/></before><after><T a='2'/><T a='3'/></after></sync>").getSyncBlocks()[0].isUniform());
    }
}
