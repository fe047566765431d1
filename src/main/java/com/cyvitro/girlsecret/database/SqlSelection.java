package com.cyvitro.girlsecret.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a WHERE clause with ? parameters from parts joined by AND or OR.
 */
public class SqlSelection {

    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mParameters = new ArrayList<String>();

    /**
     * Adds "(clause)" with AND; an empty clause is ignored. Each parameter is bound as its text.
     */
    public <T> void appendAndClause(String clause, T... parameters) {
        appendClause(" AND ", clause, parameters);
    }

    /**
     * Adds "(clause)" with OR; an empty clause is ignored.
     */
    public <T> void appendOrClause(String clause, T... parameters) {
        appendClause(" OR ", clause, parameters);
    }

    /**
     * The first clause gets no operator. Operators are not grouped: AND a, AND b, then OR c gives
     * "(a) AND (b) OR (c)", which SQL reads as ((a) AND (b)) OR (c).
     */
    private <T> void appendClause(String op, String clause, T[] parameters) {
        if (clause == null || clause.length() == 0) {
            // An empty clause drops its parameters too, so the ? marks and the values stay in
            // step.
            return;
        }
        if (mWhere.length() != 0) {
            mWhere.append(op);
        }
        mWhere.append('(').append(clause).append(')');
        if (parameters != null) {
            for (T parameter : parameters) {
                // A null parameter is bound as the text "null".
                mParameters.add(String.valueOf(parameter));
            }
        }
    }

    public String getSelection() {
        return mWhere.toString();
    }

    public String[] getParameters() {
        return mParameters.toArray(new String[mParameters.size()]);
    }

    public boolean isEmpty() {
        return mWhere.length() == 0;
    }
}
