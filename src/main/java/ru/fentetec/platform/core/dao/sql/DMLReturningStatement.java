package ru.fentetec.platform.core.dao.sql;

import java.sql.SQLException;

/**
 * Выражение DML, возвращающее значения
 */
public interface DMLReturningStatement {
	/**
	 * Регистрация возвращаемого значения: позиция и код java.sql.Types
	 */
	void registerReturnParameter(int position, int sqlType) throws SQLException;

	/**
	 * Число строк, измененных выражением
	 */
	int getReturnRowsCount() throws SQLException;
}
