// Stand-in for the BungeeCord proxy and its players, not the real proxy: no Minecraft client or backend server
// runs here. It loads the plug-ins of a folder with the API's own PluginManager, as a proxy does, then reads
// lines from standard input:
//   join NAME SERVER [PERMISSION...]   a player connects, on that backend server
//   NAME TEXT                          the player types TEXT: a chat line, or a /command
//   quit NAME                          the player disconnects
// It prints what each player is sent as "[NAME] text", colour codes stripped.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final File plugins;
	private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, ServerInfo> servers = new HashMap<>();

	private StandInProxy(File plugins) {
		this.plugins = plugins;
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.plugins);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ");
			if (words[0].equals("join")) {
				proxy.join(words[1], words[2], Arrays.asList(words).subList(3, words.length));
			} else if (words[0].equals("quit")) {
				proxy.pluginManager.callEvent(new PlayerDisconnectEvent(proxy.players.remove(words[1])));
			} else {
				proxy.chat(proxy.players.get(words[0]), line.substring(words[0].length() + 1));
			}
		}
	}

	private void join(String name, String server, List<String> permissions) {
		ServerInfo[] on = { getServerInfo(server) };
		Server connection = stub(Server.class, (self, method, args) -> {
			if (method.getName().equals("getInfo")) {
				return on[0];
			} else if (method.getName().equals("toString")) {
				return on[0].getName();
			}
			throw new UnsupportedOperationException(method.getName());
		});
		players.put(name, stub(ProxiedPlayer.class, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "equals":
				return self == args[0];
			case "hashCode":
				return System.identityHashCode(self);
			case "hasPermission":
				// Permissions are only the names given on the join line, whereas BungeeCord
				// resolves them from its configured groups.
				return permissions.contains(args[0]);
			case "getServer":
				return connection;
			case "connect":
				// Unlike a BungeeCord player, connect switches the server at once with no backend
				// connection, so getServer reports the new server immediately.
				on[0] = (ServerInfo) args[0];
				System.out.println(name + " connects to " + on[0].getName());
				return null;
			case "sendMessage":
				String text = args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toLegacyText() : (String) args[0];
				System.out.println("[" + name + "] " + ChatColor.stripColor(text));
				return null;
			}
			// Any other player method throws here, while a BungeeCord player implements them all.
			throw new UnsupportedOperationException(method.getName());
		}));
	}

	// As a proxy does with every chat line: the plug-ins see it first, then it is a proxy command or goes to the server
	private void chat(ProxiedPlayer p, String text) {
		if (!pluginManager.callEvent(new ChatEvent(p, p.getServer(), text)).isCancelled()
				&& !(text.startsWith("/") && pluginManager.dispatchCommand(p, text.substring(1)))) {
			System.out.println(p.getName() + " -> " + p.getServer().getInfo().getName() + ": " + text);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, InvocationHandler answers) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, answers);
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		// Builds a server for any name on first request, whereas BungeeCord returns null for a
		// server it does not know.
		return servers.computeIfAbsent(name, n -> stub(ServerInfo.class, (self, method, args) -> {
			if (method.getName().equals("getName")) {
				return n;
			}
			throw new UnsupportedOperationException(method.getName());
		}));
	}

	@Override
	public ProxyConfig getConfig() {
		// Gives a new config object on each call that answers only isLogCommands, always false;
		// any other setting throws, unlike BungeeCord's configured values.
		return stub(ProxyConfig.class, (self, method, args) -> {
			if (method.getName().equals("isLogCommands")) {
				return false;
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return plugins;
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, while BungeeCord returns the commands disabled in its config.
		return Collections.emptyList();
	}

	// Nothing calls the rest
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
