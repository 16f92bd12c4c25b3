/*
 * Handles the /party command for players: the first argument picks the action, and the rest is
 * checked against the caller's party state through Party's static lookups. Messages come from the
 * shared configuration Main.f, with & turned into the § formatting character, so every key used
 * here must exist there. Pending invitations live only in this instance's map: invite adds an
 * entry and accept consumes it. The chat action toggles membership in Main.pl, which Main's chat
 * listener reads, and leave and kick drop players from that list so the toggle does not outlive
 * membership.
 */
package fr.melleto.party;

import java.util.HashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Commands extends Command {

	// Pending invitations: invited player name -> party they were invited to
	private HashMap<String, Party> playerParty = new HashMap<String, Party>();

	public Commands(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			// With no arguments the help text is framed by two struck-through separator lines;
			// each description is read from the help.* config keys.
			if (args.length == 0) {
				p.sendMessage(new TextComponent(
						"§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---"));
				p.sendMessage(new TextComponent("§9/party create §r" + Main.f.getString("help.create").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party invite §r" + Main.f.getString("help.invite").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party accept §r" + Main.f.getString("help.accept").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party leave §r" + Main.f.getString("help.leave").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party kick §r" + Main.f.getString("help.kick").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party disband §r" + Main.f.getString("help.disband").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party list §r" + Main.f.getString("help.list").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party tp §r" + Main.f.getString("help.tp").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party chat §r" + Main.f.getString("help.chat").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party info §r" + Main.f.getString("help.info").replace("&", "§")));
				p.sendMessage(new TextComponent(
						"§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---§7§m---§8§m---"));
			} else if (args[0].equalsIgnoreCase("create")) {
				// A player who already belongs to a party cannot create a second one, so a player
				// is in at most one party at a time.
				if (Party.hasParty(p)) {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("create.already").replace("&", "§")));
					return;
				} else {
					new Party(p);
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("create.success").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("list")) {
				if (Party.hasParty(p)) {
					p.sendMessage(new TextComponent(Main.f.getString("list.head").replace("&", "§")));
					// Lists every member of the caller's party, one config-formatted line each,
					// with {PLAYER} replaced by the member's name.
					for (final ProxiedPlayer pp : Party.getParty(p).getPlayers()) {
						p.sendMessage(new TextComponent(Main.f.getString("list.list").replace("&", "§").replace("{PLAYER}", pp.getName())));
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
					return;
				}
			} else if (args[0].equalsIgnoreCase("leave")) {
				if (Party.hasParty(p)) {
					// The creator cannot leave and is pointed to disband instead, so a party never
					// loses its creator while it exists.
					if (Party.getParty(p).isCreator(p)) {
						p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
								+ Main.f.getString("leave.creator").replace("&", "§")));
					} else {
						p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
								+ Main.f.getString("leave.success").replace("&", "§")));
						Party.getParty(p).removePlayer(p);
						// Dropping the player from the party-chat list stops their later messages
						// from going to a party they are no longer in.
						Main.pl.remove(p);
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("disband")) {
				if (Party.hasParty(p)) {
					if (Party.getParty(p).isCreator(p)) {
						// Only the creator may disband; this branch sends no confirmation message
						// itself.
						Party.getParty(p).removeParty();
					} else {
						p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
								+ Main.f.getString("error.nocreator").replace("&", "§")));
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("tp")) {
				if (Party.hasParty(p)) {
					if (Party.getParty(p).isCreator(p)) {
						p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
								+ Main.f.getString("tp.yourcreator").replace("&", "§")));
					} else {
						// ServerInfo objects are compared by reference; if both players are
						// already on the creator's server the move is refused.
						if (p.getServer().getInfo() == Party.getParty(p).getCreateur().getServer().getInfo()) {
							p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
									+ Main.f.getString("tp.error").replace("&", "§")));
						} else {
							// The message below is sent right after the connection is requested,
							// not after it succeeds.
							p.connect(Party.getParty(p).getCreateur().getServer().getInfo());
							p.sendMessage(new TextComponent(
									Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("tp.success")
											.replace("&", "§").replace("{SERVER}", Party.getParty(p).getCreateur().getServer().getInfo().getName())));
						}
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("accept")) {
				// An invitation counts only if it exists and the stored party is still the one its
				// creator's lookup returns, so an invitation to a party that was disbanded or
				// replaced is treated as no invitation.
				if (playerParty.containsKey(p.getName())
						&& Party.getParty(playerParty.get(p.getName()).getCreateur()) == playerParty.get(p.getName())) {
					if (!Party.hasParty(p)) {
						// remove() hands back the invited party and consumes the invitation in one
						// step; the new member is then announced to all members, including
						// themselves.
						playerParty.remove(p.getName()).addPlayer(p);
						for (final ProxiedPlayer pp : Party.getParty(p).getPlayers()) {
							pp.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
									+ Main.f.getString("accept.broadcast").replace("&", "§").replace("{PLAYER}", p.getName())));
						}
						p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
								+ Main.f.getString("accept.success").replace("&", "§").replace("{OWNER}", Party.getParty(p).getName())));
					} else {
						p.sendMessage(new TextComponent(
								Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("accept.error1").replace("&", "§")));
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("accept.error2").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("invite")) {
				// Needs exactly one target name: "/party invite X" gives args.length 2, and
				// anything shorter or longer shows the usage line.
				if (args.length != 2) {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("invite.use").replace("&", "§")));
				} else {
					if (Party.hasParty(p)) {
						if (Party.getParty(p).isCreator(p)) {
							try {
								// The target must be online on the proxy; the lookup is by name.
								if (ProxyServer.getInstance().getPlayer(args[1]) == null) {
									p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
											+ Main.f.getString("invite.playernotconnect").replace("&", "§")));
								} else {
									ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(args[1]);
									if (Party.hasParty(pp)) {
										p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " " + Main.f
												.getString("invite.error1").replace("&", "§").replace("{PLAYER}", pp.getName())));
									} else {
										p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
												+ Main.f.getString("invite.success").replace("&", "§").replace("{PLAYER}", pp.getName())));
										// The invitation points to the caller's current party
										// object, which accept later compares by reference.
										playerParty.put(pp.getName(), Party.getParty(p));
										pp.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
												+ Main.f.getString("invite.broadcast").replace("&", "§").replace("{OWNER}", p.getName())));
									}
								}
							} catch (Error e) {
								// On an Error the caller sees the generic error message and the
								// stack trace goes to the console.
								p.sendMessage(new TextComponent(
										Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.other").replace("&", "§")));
								e.printStackTrace();
							}
						} else {
							p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
									+ Main.f.getString("error.nocreator").replace("&", "§")));
						}
					} else {
						p.sendMessage(new TextComponent(
								Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));

					}
				}
			} else if (args[0].equalsIgnoreCase("kick")) {
				if (args.length != 2) {
					p.sendMessage(
							new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("kick.use").replace("&", "§")));
				} else {
					if (Party.hasParty(p)) {
						if (Party.getParty(p).isCreator(p)) {

							try {
								// The target's party must be the same object as the caller's; a
								// player in another party, or in none, gets the kick error.
								if (Party.getParty(ProxyServer.getInstance().getPlayer(args[1])) != Party.getParty(p)) {
									p.sendMessage(new TextComponent(
											Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("kick.error").replace("&", "§")));
								} else {
									Party.getParty(p).removePlayer(ProxyServer.getInstance().getPlayer(args[1]));
									// Clearing a pending invitation and the chat toggle keeps the
									// kicked player from rejoining through an old invite or from
									// still routing chat to the party.
									playerParty.remove(ProxyServer.getInstance().getPlayer(args[1]).getName());
									Main.pl.remove(ProxyServer.getInstance().getPlayer(args[1]));
									// The player is looked up by name again just to fill {PLAYER}
									// in the confirmation.
									p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
											+ Main.f.getString("kick.success").replace("&", "§").replace("{PLAYER}", ProxyServer
													.getInstance().getPlayer(args[1]).getName())));
								}
							} catch (Error e) {
								p.sendMessage(new TextComponent(
										Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.other").replace("&", "§")));
								e.printStackTrace();
							}
						} else {
							p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " "
									+ Main.f.getString("error.nocreator").replace("&", "§")));
						}
					} else {
						p.sendMessage(new TextComponent(
								Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
					}
				}
			}  else if (args[0].equalsIgnoreCase("chat")) {
				if (Party.hasParty(p)) {
					// Each call flips the caller's membership in Main.pl, which decides whether
					// their chat goes only to the party.
					if (Main.pl.contains(p)) {
						p.sendMessage(new TextComponent(
								Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("chat.disable").replace("&", "§")));
						Main.pl.remove(p);
					} else {
						p.sendMessage(new TextComponent(
								Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("chat.enable").replace("&", "§")));
						Main.pl.add(p);
					}
				} else {
					p.sendMessage(new TextComponent(
							Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noparty").replace("&", "§")));
				}
			} else if (args[0].equalsIgnoreCase("info")) {
				// Fixed text, not read from the configuration.
				p.sendMessage(new TextComponent("§9Plugin développé par §bPartyDev §9Web site: §bparty.example"));
			} else {
				// An unknown action shows the same help lines as no arguments, but without the
				// separator lines.
				p.sendMessage(new TextComponent("§9/party create §r" + Main.f.getString("help.create").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party invite §r" + Main.f.getString("help.invite").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party accept §r" + Main.f.getString("help.accept").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party leave §r" + Main.f.getString("help.leave").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party kick §r" + Main.f.getString("help.kick").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party disband §r" + Main.f.getString("help.disband").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party list §r" + Main.f.getString("help.list").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party tp §r" + Main.f.getString("help.tp").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party chat §r" + Main.f.getString("help.chat").replace("&", "§")));
				p.sendMessage(new TextComponent("§9/party info §r" + Main.f.getString("help.info").replace("&", "§")));
			}

		}

	}

}
