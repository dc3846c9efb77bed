package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class FormatTest {

    /** 清空静态结果, 运行 action, 返回它打印的各行 */
    private static String[] printed(Runnable action) {
        Test.SelectStr = "";
        Test.FromStr = "";
        Test.WhereStr = "";
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            action.run();
        }
        finally {
            System.setOut(out);
        }
        return buffer.toString().split("\\R");
    }

    private static String[] main(String sql) {
        return printed(() -> Test.main(new String[]{sql}));
    }

    @org.junit.Test
    public void mainPrintsSelectFromAndWhere() {
        assertArrayEquals(new String[]{"SelectStr: ID null NAME N", "FromStr:*from*USERS*as*U", "WhereStr:*where*AGE > 18*where*CITY = 'BJ'"},
                main("select id, name as n from users u where age > 18 and city = 'bj'"));
    }

    @org.junit.Test
    public void joinsAddTheirTablesAndOnRelations() {
        assertArrayEquals(new String[]{"SelectStr: A.ID null B.NAME null", "FromStr:*from*T1*as*A*from*T2*as*B", "WhereStr:*where*A.ID = B.TID*where*A.X = 1*where*B.Y = 2"},
                main("select a.id, b.name from t1 a join t2 b on a.id = b.tid where a.x = 1 or b.y = 2"));
        assertArrayEquals(new String[]{"SelectStr: U.ID null", "FromStr:*from*USERS*as*U*from*ORDERS*as*O", "WhereStr:*where*U.ID = O.UID"},
                main("select u.id from users u, orders o where u.id = o.uid"));
    }

    @org.junit.Test
    public void formatOtherPrintsDbTypeGroupAndOrder() {
        assertArrayEquals(new String[]{"DBTYPE:mysql", "GROUP:[users.id, users.name]", "ORDER:[users.id]"},
                printed(() -> Test.formatOther("select id, count(*) from users u where a = 1 group by id, u.name order by id desc")));
    }

    @org.junit.Test
    public void sqlWhereFormatSplitsOnAndOrOnly() {
        assertEquals("A = 1*where*BRAND = 2*where*C = 3", Test.sqlWhereFormat("A = 1\n\tAND BRAND = 2 OR C = 3"));
    }
}
