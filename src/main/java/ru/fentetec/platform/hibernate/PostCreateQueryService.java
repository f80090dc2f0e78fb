package ru.fentetec.platform.hibernate;

/**
 * Обработка запроса после его создания, находится через ServiceLoader
 */
public interface PostCreateQueryService {
	/**
	 * Результат обработки текста запроса
	 */
	interface PostResult {
		String getSql();
	}

	PostResult post(String sql);

	void post(ExtendedSQLQuery query, PostResult result);
}
