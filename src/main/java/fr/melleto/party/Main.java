/*
 * Plugin entry point: on enable it registers the /party and /partyspy commands and itself as an
 * event listener, then loads config.yml into the static field f that every message lookup reads.
 * On first run it writes a default message set and saves it, so the file can be edited afterwards.
 * The static lists pl (players with party chat on) and spy (players who get copies of party chat)
 * are shared with the command classes. The listeners disband a party when its creator disconnects
 * and, for players with party chat on, redirect non-command chat to party members and spies.
 */
package fr.melleto.party;

import java.io.File;
import java.util.ArrayList;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

	/**
	 * Holds the message strings; the keys set in onEnable are the ones Commands and onChat read.
	 */
	public static Configuration f;
	public static ProxyServer ps;
	
	// Players with party chat enabled
	public static ArrayList<ProxiedPlayer> pl = new ArrayList<ProxiedPlayer>();
	/**
	 * Recipients of a copy of every party-chat message; only read in this file.
	 */
	public static ArrayList<ProxiedPlayer> spy = new ArrayList<ProxiedPlayer>();
	
	@Override
	public void onEnable() {
		System.out.println("[Party] >> Plugin développer par PartyDev. party.example");
		ps = ProxyServer.getInstance();
		ps.getPluginManager().registerCommand(this, new Spy("partyspy"));
		ps.getPluginManager().registerCommand(this, new Commands("party"));
		ps.getPluginManager().registerListener(this, this);
		try {
			// The data folder must exist before config.yml can be created inside it.
			if (!this.getDataFolder().exists()) {
				this.getDataFolder().mkdir();
			}
			File f = new File(this.getDataFolder().getPath(), "config.yml");
			// Defaults are written only when the file is missing; an existing file is loaded as-is
			// and is not merged with these defaults.
			if (!f.exists()) {
				f.createNewFile();
				Main.f = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);

				Main.f.set("Version", "1.0");
				Main.f.set("Prefix", "Party > ");
				Main.f.set("help.create", "Create a party.");
				Main.f.set("help.invite", "Invite a player.");
				Main.f.set("help.accept", "Accept an invitation.");
				Main.f.set("help.leave", "Leaving the party.");
				Main.f.set("help.kick", "Kick a player from the party.");
				Main.f.set("help.disband", "Dissolve the party.");
				Main.f.set("help.list", "List of players in the party.");
				Main.f.set("help.tp", "Teleport to the chief of party.");
				Main.f.set("help.chat", "Enable or disable party chat.");
				Main.f.set("help.info", "Plugin information");
				Main.f.set("error.noparty", "You do not have a party");
				Main.f.set("error.other", "An error has occurred");
				Main.f.set("error.nocreator", "You are not the creator of the party");
				Main.f.set("error.noPerm", "You do not have permission");
				Main.f.set("create.already", "You have already a party");
				Main.f.set("create.success", "You've just created a party");
				Main.f.set("list.head", "--- Player in the party ---");
				Main.f.set("list.list", "> {PLAYER}");
				Main.f.set("leave.creator", "Use: /party disband");
				Main.f.set("leave.success", "You left the party");
				Main.f.set("disband.sucess", "Your party was deleted");
				Main.f.set("tp.yourcreator", "You are the creator");
				Main.f.set("tp.error", "You are connected to the same server");
				Main.f.set("tp.success", "Connecting to the server: {SERVER}");
				Main.f.set("accept.error1", "You are already in a party");
				Main.f.set("accept.error2", "You are not invited to a Party");
				Main.f.set("accept.broadcast", "{PLAYER} rejoinds the party");
				Main.f.set("accept.success", "You joined the party {OWNER}");
				Main.f.set("invite.use", "Use: /party invite <player>");
				Main.f.set("invite.playernotconnect", "The player is not connected");
				Main.f.set("invite.error1", "{PLAYER} is already in a party");
				Main.f.set("invite.success", "You invited: {PLAYER}");
				Main.f.set("invite.broadcast", "You're invited to the party {OWNER}");
				Main.f.set("kick.use", "Use: /party kick <player>");
				Main.f.set("kick.error", "The player is not in your party");
				Main.f.set("kick.success", "You kick the party {PLAYER}");
				Main.f.set("chat.enable", "Chat party actived");
				Main.f.set("chat.disable", "Chat party disabled");
				Main.f.set("chat.format", "[PARTY] {PLAYER} >> {MESSAGE}");
				Main.f.set("admin.spyenable", "Spy enabled");
				Main.f.set("admin.spydisable", "Spy disabled");
				Main.f.set("admin.format", "[SPY] {PLAYER} >> {MESSAGE}");

				ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.f, f);
			} else {
				Main.f = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
			}

		} catch (Exception err) {
			// A failure is only printed, so f may stay unset and message lookups would then have
			// no configuration.
			err.printStackTrace();
		}
	}
	
	@EventHandler
	public void onLeave(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// A disconnecting creator takes the whole party down; any other member is just removed and
		// dropped from party chat.
		if (Party.hasParty(p)) {
			if (Party.getParty(p).isCreator(p)) {
				Party.getParty(p).removeParty();
			} else {
				Party.getParty(p).removePlayer(p);
				pl.remove(p);
			}
		}
	}
	@EventHandler
	public void onChat(ChatEvent e) {
		// The sender is cast to a player without a check, so this listener assumes chat comes from
		// players.
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		if (e.getMessage().startsWith("/")) {
			// Commands are not routed to party chat
		} else {
			if (pl.contains(p)) {
				// Cancelling keeps the message from being passed on as normal chat; it reaches
				// only party members and spies. Example: with the default format, a player named
				// p1 typing "hi" gives "[PARTY] p1 >> hi". Placeholders are replaced before &
				// becomes §, so & in the typed text also acts as a formatting code.
				e.setCancelled(true);
				for (ProxiedPlayer pp : Party.getParty(p).getPlayers()) {
					pp.sendMessage(
							new TextComponent(f.getString("chat.format").replace("{PLAYER}", p.getName()).replace("{MESSAGE}", e.getMessage())
									.replace("&", "§")));
				}
				// Spies get the admin.format version of each party message, whether or not they
				// belong to that party.
				for (ProxiedPlayer pp : spy) {
					pp.sendMessage(
							new TextComponent(f.getString("admin.format").replace("{PLAYER}", p.getName()).replace("{MESSAGE}", e.getMessage())
									.replace("&", "§")));
				}
			}
		}

	}
}
