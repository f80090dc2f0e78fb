package ru.fentetec.platform.hibernate;

import java.io.Serializable;

/**
 * Сущность платформы, которую кэширует сессия
 */
public interface SpecialEntity {
	Serializable getIdentifier();

	void setNeedRefresh$(boolean needRefresh);
}
