/*
 * Reads a classpath list of mappings line by line and registers each with the given session
 * factory configuration, all inside the constructor. A missing list file leaves the configuration
 * untouched.
 */
package ru.fentetec.platform.hibernate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.fentetec.platform.configuration.Configurator;

/**
 * Регистрирует маппинги, перечисленные в файле настроек hibernate.map: по одному в строке, имя на .xml
 * - ресурс маппинга, иное - аннотированный класс.
 */
public class HibernateMapReader {
	private static final String HIBERNATE_MAP = "hibernate.map";

	public HibernateMapReader(SessionFactoryConfiguration configuration) {
		URL url = Configurator.getSettingsAsUrl(HIBERNATE_MAP);
		if (url == null) {
			return;
		}
		// Reads the file as UTF-8; try-with-resources closes it even when a registration throws.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming lets padded lines match, so " Foo.xml " becomes "Foo.xml" and loads as
				// a resource; blank lines are skipped.
				line = line.trim();
				if (line.endsWith(".xml")) {
					configuration.loadMappingResource(line);
				} else if (!line.isEmpty()) {
					// Loads the class through the thread's context class loader and initializes
					// it. An unknown name stops reading with IllegalStateException, and lines read
					// before it stay registered.
					configuration.addAnnotatedClass(Class.forName(line, true, Thread.currentThread().getContextClassLoader()));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
