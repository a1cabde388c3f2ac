/*
 * Drives the DBAPI plugin through the console with one script of call lines and checks the answers
 * by position, where the install line is 0. Sessions come from open, numbered from 1, and a closed
 * number is not handed out again. Queries take the session, the SQL and its bind values, and the
 * markers $begin$, $commit$ and $cancel$ nest transactions. Errors come back as values with a
 * source and a cause.
 */
package com.evdalin.till.api;

import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DBAPITest {

    @Test
    public void sessionsQueriesNestedTransactionsAndErrors() throws Exception {
        // Session numbers go 1, 2, 3 over the three opens even though 1 and 2 were closed, which
        // is why the later calls name 2 and 3.
        List<JSONObject> out = TillConsole.run(
                "{\"host\":\"install\"}",
                "{\"call\":\"DBAPI.open\",\"args\":[]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"create table item (ID integer primary key, Name text, Price real)\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"insert into item (Name, Price) values (?, ?)\",\"Coffee\",3.5]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"insert into item (Name, Price) values (?, ?)\",\"Tea\",2]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"select ID, Name, Price from item order by ID\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"insert into item (Name, Price) values (?, ?)\",\"Bun\",null]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"select Name, Price from item where Name = 'Bun'\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"$begin$\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"insert into item (Name) values ('A')\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"$begin$\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"insert into item (Name) values ('B')\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"$cancel$\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"$commit$\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"select Name from item order by ID\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"selec nonsense\"]}",
                "{\"call\":\"DBAPI.close\",\"args\":[1]}",
                "{\"call\":\"DBAPI.query\",\"args\":[1,\"select 1\"]}",
                "{\"call\":\"DBAPI.open\",\"args\":[]}",
                "{\"call\":\"DBAPI.query\",\"args\":[2,\"$begin$\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[2,\"insert into item (Name) values ('C')\"]}",
                "{\"call\":\"DBAPI.close\",\"args\":[2]}",
                "{\"call\":\"DBAPI.open\",\"args\":[]}",
                "{\"call\":\"DBAPI.query\",\"args\":[3,\"select count(*) as n from item\"]}",
                "{\"call\":\"DBAPI.query\",\"args\":[3,\"update item\\nset Price = 1 where Name = 'A'\"]}");
        assertEquals(1, TillConsole.value(out.get(1)));
        // A write answers with one summary row: Tea is the second row inserted, so its rowid is 2.
        assertEquals("[{\"update-count\":1,\"last-rowid\":2}]", TillConsole.value(out.get(4)).toString());
        // Column names come back lower-cased as keys, and the bound integer 2 stays 2 in JSON
        // though the column is real.
        assertEquals("[{\"id\":1,\"name\":\"Coffee\",\"price\":3.5},{\"id\":2,\"name\":\"Tea\",\"price\":2}]", TillConsole.value(out.get(5)).toString());
        assertEquals("[{\"update-count\":1,\"last-rowid\":3}]", TillConsole.value(out.get(6)).toString());
        // A null bind value is stored as SQL null and read back as JSON null.
        assertEquals("[{\"name\":\"Bun\",\"price\":null}]", TillConsole.value(out.get(7)).toString());
        // Traced: begin, insert A, nested begin, insert B, cancel drops only B, commit keeps A; so
        // A follows the three earlier rows and B is absent.
        assertEquals("[{\"name\":\"Coffee\"},{\"name\":\"Tea\"},{\"name\":\"Bun\"},{\"name\":\"A\"}]", TillConsole.value(out.get(14)).toString());
        // Bad SQL yields an error value from the sqlite source rather than a call error.
        JSONObject bad = out.get(15).getJSONObject("result").getJSONObject("value");
        assertEquals("sqlite", bad.getString("source"));
        assertEquals("error", bad.getString("cause"));
        // Querying session 1 after closing it fails on the Java side with
        // IllegalArgumentException.
        JSONObject closed = out.get(17).getJSONObject("result").getJSONObject("value");
        assertEquals("java", closed.getString("source"));
        assertEquals("IllegalArgumentException", closed.getString("cause"));
        // A session closed in a transaction rolls it back; the next session starts afresh.
        assertEquals("[{\"n\":4}]", TillConsole.value(out.get(23)).toString());
        // A write statement on several lines gets its summary row too.
        assertTrue(TillConsole.value(out.get(24)).toString().startsWith("[{\"update-count\":1,"));
    }
}
