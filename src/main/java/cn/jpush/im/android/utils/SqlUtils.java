/*
 * Builds SQL IN clauses: column "server_id" with IDs [3, 5] gives "server_id IN (3,5)".
 */
package cn.jpush.im.android.utils;

import android.text.TextUtils;

import java.util.Collection;

public class SqlUtils {

    /** 生成 "列 IN (id,...)"：id 都是数字，直接写入语句 */
    public static String buildInClause(String column, Collection<Long> ids) {
        return column + " IN (" + TextUtils.join(",", ids) + ")";
    }
}
