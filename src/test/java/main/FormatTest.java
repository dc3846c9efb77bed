/*
 * Runs the Test class's entry points on SQL strings and checks what they print or return. Most
 * cases call Test.main through printed, which resets the three static result strings on Test,
 * redirects System.out into a buffer, and splits the captured output into lines. These are
 * compared with the expected SelectStr, FromStr and WhereStr lines. The last three tests call
 * formatOther, sqlFormat and sqlWhereFormat directly.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class FormatTest {

    /** 清空静态结果, 运行 action, 返回它打印的各行 */
    private static String[] printed(Runnable action) {
        // Resetting before each run keeps every case independent of which tests ran earlier.
        Test.SelectStr = "";
        Test.FromStr = "";
        Test.WhereStr = "";
        // The real stream is kept so the finally block can put it back.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            action.run();
        }
        finally {
            // Restoring in finally means a failing action still leaves the test runner printing to
            // the console.
            System.setOut(out);
        }
        // \R matches any line break, including \r\n, so the split works on every platform. split
        // also drops trailing empty strings, so a final newline adds no empty element.
        return buffer.toString().split("\\R");
    }

    /**
     * The SQL is passed as the only argument to Test.main.
     */
    private static String[] main(String sql) {
        return printed(() -> Test.main(new String[]{sql}));
    }

    @org.junit.Test
    public void mainPrintsSelectFromAndWhere() {
        // An AND condition becomes two where parts. A column or table without an alias prints its
        // alias as null, and all names come out upper-cased.
        assertArrayEquals(new String[]{"SelectStr: ID null NAME N", "FromStr:*from*USERS*as*U", "WhereStr:*where*AGE > 18*where*CITY = 'BJ'"},
                main("select id, name as n from users u where age > 18 and city = 'bj'"));
        // SELECT inside a name is no subquery
        assertArrayEquals(new String[]{"SelectStr: SELECTED null", "FromStr:*from*SELECTION*as*null", "WhereStr:*where*SELECTED = 1"},
                main("select selected from selection where selected = 1"));
    }

    @org.junit.Test
    public void joinsAddTheirTablesAndOnRelations() {
        // The ON relation is listed before the WHERE conditions, and OR splits conditions just as
        // AND does.
        assertArrayEquals(new String[]{"SelectStr: A.ID null B.NAME null", "FromStr:*from*T1*as*A*from*T2*as*B", "WhereStr:*where*A.ID = B.TID*where*A.X = 1*where*B.Y = 2"},
                main("select a.id, b.name from t1 a join t2 b on a.id = b.tid where a.x = 1 or b.y = 2"));
        // A comma join lists both tables in FROM order with their aliases.
        assertArrayEquals(new String[]{"SelectStr: U.ID null", "FromStr:*from*USERS*as*U*from*ORDERS*as*O", "WhereStr:*where*U.ID = O.UID"},
                main("select u.id from users u, orders o where u.id = o.uid"));
        // ON inside a table name is no join
        assertArrayEquals(new String[]{"SelectStr: ID null", "FromStr:*from*PERSON*as*null", "WhereStr:"},
                main("select id from person"));
        // a join inside a FROM subquery is followed there
        assertArrayEquals(new String[]{"SelectStr: A null X.A null", "FromStr:*from*X*as*null*from*Y*as*null", "WhereStr:*where*X.K = Y.K"},
                main("select a from (select x.a from x join y on x.k = y.k) t"));
    }

    @org.junit.Test
    public void fromAndWhereAreTakenFromEachQueryBlock() {
        // The outer select item comes first, then the subquery's. Only USERS appears in FromStr,
        // since the derived table t adds no entry.
        assertArrayEquals(new String[]{"SelectStr: ID null ID null", "FromStr:*from*USERS*as*null", "WhereStr:*where*ID > 1"},
                main("select id from (select id from users where id > 1) t"));
        // A scalar subquery in the select list contributes its own item and table.
        assertArrayEquals(new String[]{"SelectStr: MAX(X) null", "FromStr:*from*T2*as*null", "WhereStr:"},
                main("select (select max(x) from t2) m"));
    }

    @org.junit.Test
    public void whereSubqueriesAreFollowedAndOtherPartsKept() {
        // The subquery's select item, table and condition are appended after the outer query's
        // own.
        assertArrayEquals(new String[]{"SelectStr: ID null UID null", "FromStr:*from*USERS*as*null*from*ORDERS*as*null", "WhereStr:*where*ID*where*AMOUNT > 10"},
                main("select id from users where id in (select uid from orders where amount > 10)"));
        assertArrayEquals(new String[]{"SelectStr: ID null MAX(UID) null MIN(X) null", "FromStr:*from*USERS*as*null*from*ORDERS*as*null*from*T3*as*null", "WhereStr:"},
                main("select id from users where (select max(uid) from orders) = (select min(x) from t3)"));
        assertArrayEquals(new String[]{"SelectStr: ID null ID null", "FromStr:*from*T*as*null*from*X*as*null", "WhereStr:*where*SELECTED = 1"},
                main("select id from t where selected = 1 and selected_id in (select id from x)"));
    }

    @org.junit.Test
    public void expressionsPrintAsSql() {
        assertArrayEquals(new String[]{"SelectStr: ID null", "FromStr:*from*T*as*null", "WhereStr:*where*ID IN (1, 2)"},
                main("select id from t where id in (1,2)"));
        // MySQL-only kinds need MySQL's printer
        assertArrayEquals(new String[]{"SelectStr: ID null", "FromStr:*from*T*as*null", "WhereStr:*where*MATCH (A) AGAINST ('X')"},
                main("select id from t where match(a) against('x')"));
        assertArrayEquals(new String[]{"SelectStr: CAST(X AS CHAR) C", "FromStr:*from*T*as*null", "WhereStr:"},
                main("select cast(x as char) c from t"));
        assertArrayEquals(new String[]{"SelectStr: ID null 1 null", "FromStr:*from*T*as*null*from*U*as*null", "WhereStr:*where*U.K = 2"},
                main("select id from t where not exists (select 1 from u where u.k = 2)"));
    }

    @org.junit.Test
    public void formatOtherPrintsDbTypeGroupAndOrder() {
        assertArrayEquals(new String[]{"DBTYPE:mysql", "GROUP:[users.id, users.name]", "ORDER:[users.id]"},
                printed(() -> Test.formatOther("select id, count(*) from users u where a = 1 group by id, u.name order by id desc")));
    }

    @org.junit.Test
    public void sqlFormatCutsParenthesesOnlyAroundTheSelect() {
        // Text before SELECT and the closing parenthesis are cut, and the newline becomes a space.
        assertEquals("SELECT Y FROM T6", Test.sqlFormat("B IN (SELECT Y\nFROM T6)"));
        assertEquals("SELECT Y FROM T6", Test.sqlFormat("SELECT Y\nFROM T6"));
    }

    @org.junit.Test
    public void sqlWhereFormatSplitsOnAndOrOnly() {
        // AND inside BRAND causes no split, and the newline and tab before AND are removed.
        assertEquals("A = 1*where*BRAND = 2*where*C = 3", Test.sqlWhereFormat("A = 1\n\tAND BRAND = 2 OR C = 3"));
    }
}
