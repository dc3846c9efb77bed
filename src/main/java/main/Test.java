/*
 * Breaks a MySQL SELECT into three text summaries held in static strings: select-list expressions
 * with their aliases, FROM tables with their aliases, and WHERE or ON conditions. main passes the
 * first argument to formatWhere, which parses the query with the Druid MySQL parser. It calls
 * itself again on any column, FROM source or WHERE operand whose text holds the word SELECT, so
 * subquery parts are appended to the same strings. Pieces are joined with the markers "*from*",
 * "*as*" and "*where*". The strings are never reset, so a second formatWhere call appends to the
 * first result.
 */
package main;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test{

    static String DBtype = "";
    /**
     * SelectStr, FromStr and WhereStr collect results across the recursive formatWhere calls.
     */
    static String SelectStr = "";
    static String FromStr = "";
    static String WhereStr = "";
    static String GroupStr = "";
    static String OrderStr = "";

    public static void main(String[] args) {

        // The whole query must be the first argument; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        String sql = args[0];
        formatWhere(sql);
        System.out.println("SelectStr:" + SelectStr);
        System.out.println("FromStr:" + FromStr);
        System.out.println("WhereStr:" + WhereStr);
    }


    /**
     * Only the first parsed statement is visited; its database type is printed and stored in
     * DBtype, and its GROUP BY and ORDER BY columns are printed.
     */
    public static void formatOther(String sql){
        SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(sql, "mysql");
        List<SQLStatement> stmtList = parser.parseStatementList();
        SQLStatement stmt = stmtList.get(0);
        MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
        stmt.accept(visitor);
        System.out.println("DBTYPE:"+visitor.getDbType());
        DBtype = visitor.getDbType();
        System.out.println("GROUP:"+visitor.getGroupByColumns());
        System.out.println("ORDER:"+visitor.getOrderByColumns());
    }

    public static void formatOn(String sql) {
        SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(sql, "mysql");
        List<SQLStatement> stmtList = parser.parseStatementList();
        SQLStatement stmt = stmtList.get(0);
        MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
        // The caller wraps a join source in "select * from" so it parses as a statement; the
        // visitor's relationship set from the join conditions is appended to WhereStr.
        stmt.accept(visitor);
        // 去掉关系列表两端的方括号
        WhereStr = WhereStr +"*where*"+ visitor.getRelationships().toString().substring(1, visitor.getRelationships().toString().length()-1);
    }


    /**
     * The text must parse as a single SELECT query block; a UNION gives a query that is not a
     * SQLSelectQueryBlock, and the cast throws ClassCastException.
     */
    public static void formatWhere(String sql){

        // Uppercasing first lets the later "SELECT", " ON ", " AND " and " OR " checks
        // match any input case, but quoted literals also come out uppercased.
        sql = sql.toUpperCase();
        MySqlStatementParser sqlStatementParser = new MySqlStatementParser(sql);
        SQLSelectStatement sqlStatement = (SQLSelectStatement) sqlStatementParser.parseSelect();
        SQLSelect sqlSelect = sqlStatement.getSelect();
        SQLSelectQueryBlock sqlSelectQuery = (SQLSelectQueryBlock) sqlSelect.getQuery();

        // 列
        if (sql.contains("SELECT")) {
            for (SQLSelectItem sqlSelectItem : sqlSelectQuery.getSelectList()) {
                if (selectAt(sqlSelectItem.getExpr().toString()) >= 0){
                    formatWhere(sqlSelectItem.getExpr().toString());
                }
                else {
                    // Concatenating a null alias writes the text null, so item B with no alias
                    // adds " B null".
                    SelectStr = SelectStr + " " + SQLUtils.toSQLString(sqlSelectItem.getExpr(), "mysql") + " " + sqlSelectItem.getAlias();
                }
            }
        }
        // 表
        if (sqlSelectQuery.getFrom() != null){
            // The ON check comes first, so any join whose text contains " ON " is split here and
            // its conditions go to formatOn.
            if (sqlSelectQuery.getFrom() instanceof SQLJoinTableSource && sqlSelectQuery.getFrom().toString().contains(" ON ")){
                SQLJoinTableSource joinTable = (SQLJoinTableSource) sqlSelectQuery.getFrom();
                FromStr = FromStr + "*from*"+ joinTable.getLeft() +"*as*"+ joinTable.getLeft().getAlias()+"*from*"+ joinTable.getRight() +"*as*"+ joinTable.getRight().getAlias();
                formatOn("select * from " + sqlSelectQuery.getFrom().toString());
            }
            else if (selectAt(sqlSelectQuery.getFrom().toString()) >= 0){
                formatWhere(sqlFormat(sqlSelectQuery.getFrom().toString()));
            }
            else if (sqlSelectQuery.getFrom().getClass().toString().equals("class com.alibaba.druid.sql.ast.statement.SQLJoinTableSource")){
                SQLJoinTableSource joinTable = (SQLJoinTableSource) sqlSelectQuery.getFrom();
                FromStr = FromStr + "*from*"+ joinTable.getLeft() +"*as*"+ joinTable.getLeft().getAlias()+"*from*"+ joinTable.getRight() +"*as*"+ joinTable.getRight().getAlias();
            }
            else {
                // A table without an alias ends in "*as*null".
                FromStr = FromStr + "*from*"+ sqlSelectQuery.getFrom().toString()+"*as*"+ sqlSelectQuery.getFrom().getAlias();
            }
        }
        //条件
        if (sqlSelectQuery.getWhere() != null) {
            String whereSql = SQLUtils.toSQLString(sqlSelectQuery.getWhere(), "mysql");
            if (selectAt(whereSql) >= 0) {
                // Each direct operand is handled on its own. For A = 1 AND B IN (SELECT C FROM T),
                // A = 1 adds "*where*A = 1". The other operand goes through sqlFormat, which cuts
                // it to SELECT C FROM T and parses it again.
                if (sqlSelectQuery.getWhere().getChildren().size()>0) {
                    for (SQLObject sqlT : sqlSelectQuery.getWhere().getChildren()) {
                        String childSql = SQLUtils.toSQLString(sqlT, "mysql");
                        if (selectAt(childSql) >= 0) {
                            formatWhere(sqlFormat(childSql));
                        }
                        else {
                            WhereStr = WhereStr +"*where*"+ sqlWhereFormat(childSql);
                        }
                    }
                }
                else {
                    WhereStr = WhereStr +"*where*"+ sqlWhereFormat(whereSql);
                }
            }
            else {
                // Without a subquery the whole condition is split. A = 1 AND B = 2 becomes
                // "*where*A = 1*where*B = 2".
                WhereStr = WhereStr +"*where*"+ sqlWhereFormat(whereSql);
            }
        }

    }

    /**
     * 提供的字符串必须含有SELECT;
     * @param sql:含有SELECT的字符串
     * @return 以SELECT开头的字符串
     * 字符串处理方式: 1. 去除字符串前后的空白, 换行替换为空格; 2. 从第一个SELECT开始截取, 并去掉最后一个字符
     * (右括号); 已以SELECT开头时原样返回
     */
    public static String sqlFormat(String sql){
        sql = sql.trim();
        sql = sql.replace("\n", " ");
        // Text that starts with SELECT stays whole. Otherwise:
        // Cuts from the first SELECT and drops the final character, so "(SELECT A FROM T)" becomes
        // "SELECT A FROM T". Without SELECT, selectAt gives -1 and substring throws.
        int select = selectAt(sql);
        if (select != 0) {
            sql = sql.substring(select, sql.length()-1);
        }
        return sql;
    }

    /**
     * 单词 SELECT 第一次出现的位置, 没有时为 -1; SELECTED 这类名字里的 SELECT 不算
     */
    static int selectAt(String sql){
        // The match is case-sensitive, so lowercase select is found only in text that formatWhere
        // has already uppercased.
        Matcher select = Pattern.compile("\\bSELECT\\b").matcher(sql);
        return select.find() ? select.start() : -1;
    }

    /**
     * 去除换行和制表符, 并把 AND / OR 替换为 *where* 分隔符
     */
    public static String sqlWhereFormat(String sql){
        // Druid's printer can put AND on a new line after a tab. Turning the newline into a space
        // and dropping the tab restores " AND " so the split below finds it.
        sql = sql.replace("\n", " ");
        sql = sql.replace("\t","");
        sql = sql.replace(" AND ", "*where*");
        // The required spaces keep words such as COLOR or BRAND intact.
        sql = sql.replace(" OR ", "*where*");
        return sql;
    }

}
