package com.hs.erad.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Stream;

import schedulerstub.SchedulerServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The scheduling server stand-in on a copy of its data and a free port, for the tests; settings
 * are given as name, value pairs ("frequency" sets the applet's poll interval).
 */
final class StandIn implements AutoCloseable
{
	final Path m_dir;
	private final HttpServer m_server;

	StandIn(String... settings) throws IOException
	{
		m_dir = Files.createTempDirectory("scheduler");
		try (Stream<Path> files = Files.list(Path.of("../stubs/scheduler-server/data")))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, m_dir.resolve(file.getFileName()));
			}
		}
		Properties props = new Properties();
		props.setProperty("port", "0");
		for (int i = 0; i < settings.length; i += 2)
		{
			props.setProperty(settings[i], settings[i + 1]);
		}
		Path config = m_dir.resolve("properties.config");
		Files.writeString(config, Files.readString(config).replaceAll("frequency=\\d+", "frequency=" + props.getProperty("frequency", "60000")));
		m_server = SchedulerServer.start(m_dir, props);
	}

	URL page() throws IOException
	{
		return new URL("http://127.0.0.1:" + m_server.getAddress().getPort() + "/scheduler/index.jsp");
	}

	public void close()
	{
		m_server.stop(0);
	}

	/** The supplier's first value that is neither null nor false, within 15 seconds. */
	static <T> T await(Supplier<T> supplier) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			T value = supplier.get();
			if (value != null && !Boolean.FALSE.equals(value))
			{
				return value;
			}
			Thread.sleep(50);
		}
		return fail("timed out");
	}
}
