/*
 * Keeps a static registry of live parties, each a creator plus a member list that starts with the
 * creator. A player's party is found by scanning every party's members, and removeParty messages
 * each member before dropping the party from the registry.
 */
package fr.melleto.party;

import java.util.ArrayList;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Party {

	// Every party in progress
	private static ArrayList<Party> parties = new ArrayList<Party>();

	private ProxiedPlayer createur;
	private ArrayList<ProxiedPlayer> players = new ArrayList<ProxiedPlayer>();

	public Party(ProxiedPlayer createur) {
		this.createur = createur;
		players.add(createur);
		parties.add(this);
	}

	public static boolean hasParty(ProxiedPlayer p) {
		return getParty(p) != null;
	}

	public static Party getParty(ProxiedPlayer p) {
		// Scans parties in creation order, so a player found in two parties gets the earlier one;
		// null means no party.
		for (Party party : parties) {
			if (party.players.contains(p)) {
				return party;
			}
		}
		return null;
	}

	public ArrayList<ProxiedPlayer> getPlayers() {
		return players;
	}

	public boolean isCreator(ProxiedPlayer p) {
		return createur == p;
	}

	public ProxiedPlayer getCreateur() {
		return createur;
	}

	public String getName() {
		return createur.getName();
	}

	public void addPlayer(ProxiedPlayer p) {
		players.add(p);
	}

	public void removePlayer(ProxiedPlayer p) {
		players.remove(p);
	}

	public void removeParty() {
		for (ProxiedPlayer p : players) {
			p.sendMessage(new TextComponent(
					Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("disband.sucess").replace("&", "§")));
		}
		Main.pl.removeAll(players);
		parties.remove(this);
	}
}
