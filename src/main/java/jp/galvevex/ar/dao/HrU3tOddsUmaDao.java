/*
 * Reuses all of HrU3tOddsDao's querying and changes only childOrderBy.
 */
package jp.galvevex.ar.dao;

import android.content.Context;

/**
 * HrU3tOddsDao と同じ処理で、子リストを人気順ではなく馬番順(uma1,uma2,uma3)に並べるDAO.
 */
public class HrU3tOddsUmaDao extends HrU3tOddsDao {

	public HrU3tOddsUmaDao(Context context) {
		super(context);
		// Set after super(context) returns, so it affects later queries, not any work done inside
		// the parent constructor.
		childOrderBy = "uma1,uma2,uma3";
	}
}
