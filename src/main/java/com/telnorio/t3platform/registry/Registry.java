/*
 * Keeps the entries that messages are routed to, keyed by name, plus an alias table that maps
 * extra names onto those keys. Entries come from the constructor's config map or from register.
 * lookup resolves a name through the entries, then the aliases, and hands the result to a
 * replaceable LookupSupporter, which may return a different entry. The supporter and the
 * RegistryWorker both default to implementations bound to this registry, and the setters swap
 * them.
 */
package com.telnorio.t3platform.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Registry {
	
	public interface RegistryEntryCollector<T> {
		
		public void collect(String id, RegistryEntry entry);
		
		public Map<String, T> getRegistryEntries();
		
	}
	
	private final Logger logger = LoggerFactory.getLogger(Registry.class);

	/**
	 * Keyed by entry name; register keeps each key equal to its entry's getName().
	 */
	private Map<String, RegistryEntry> entries = new HashMap<>();
	/**
	 * Maps an alias to an entry id; only lookup reads it, and only when the name is not itself a
	 * key.
	 */
	private Map<String, String> aliases = new HashMap<>();
	private LookupSupporter lookupSupporter = new DefaultLookupSupporter(this);
	private RegistryWorker registryWorker = new DefaultRegistryWorker(this);

	public final static String SERVICE_GETADDRESS       = "GetAddress";
	public final static String SERVICE_UNREGISTER       = "Unregister";
	public final static String SERVICE_REGISTER         = "Register";
	public final static String SERVICE_GETDATETIME      = "GetDateTime";
	public final static String SERVICE_GETLICENSEVALUE  = "GetLicenseValues";
	
	public Registry() {
		this(new HashMap<String, Object>());
	}
	
	public Registry(Map<String, Object> config) {
		this.configureRegistry(config);
	}
	
	public void setLookupSupporter(LookupSupporter lookupSupporter) {
		this.lookupSupporter = lookupSupporter;
	}
	
	public void setRegistryWorker(RegistryWorker registryWorker) {
		this.registryWorker = registryWorker;
	}
	
	/**
	 * Each config value must be a map describing one entry for RegistryEntryOperator.create. The
	 * outer keys are never read, so the entry name comes from that inner map.
	 */
	private void configureRegistry(Map<String, Object> config) {
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			// extract Map<String, Object> for single engine information 
			@SuppressWarnings("unchecked")
			Map<String, Object> value = (Map<String, Object>) entry.getValue();
			
			// create registry entry
			RegistryEntry registryEntry = RegistryEntryOperator.create(value);
			
			// register entry
			this.register(registryEntry);
		}
	}
	
	/**
	 * A direct id wins over an alias of the same name. Example: with entry "a" and alias "b"
	 * pointing to "a", lookup("b") finds nothing directly, resolves "a" and passes that entry on.
	 * An unknown name passes null to the supporter, and the supporter's answer is returned as is.
	 */
	public RegistryEntry lookup(String to) {
		RegistryEntry server = this.getEntry(to);
		if (server == null) {
			String serverId = this.aliases.get(to);
			if (serverId != null) {
				server = entries.get(serverId);
			}
		}
		
		logger.debug("Registry lookup {} with {}", server, to);
		
		return this.lookupSupporter.lookup(server, to);
	}
	
	public boolean unregister(String engine) {
		if (engine == null) {
			logger.warn("invalid information for unregistration engine: [{}]", engine);
			return false;
		}
		
		RegistryEntry entry = this.entries.remove(engine);
		if (entry == null) {
			logger.warn("invalid information for unregistration engine: [{}]", engine);
			return false;
		}
		logger.info("{}[{}] is unregisted", engine, entry.getClass().getSimpleName());
		
		return true;
	}
	
	/**
	 * A later call with the same alias replaces its target. The id is not checked, so an alias to
	 * a missing id makes lookup pass null.
	 */
	public boolean setAlias(String id, String alias) {
		this.aliases.put(alias, id);
		return true;
	}
	
	public void doRegistryWorks(Map<String, Object> message) {
		this.registryWorker.work(message);
	}
		
	/**
	 * With the same name and type, the stored object stays and takes the new values, so holders of
	 * the old reference see the update. With a different type, the old entry is removed and the
	 * new one is stored.
	 */
	public boolean register(RegistryEntry entry) {
		if (entries.containsKey(entry.getName())) {
			RegistryEntry oldEntry = this.getEntry(entry.getName());
			if (oldEntry.isTypeOf(entry)) {
				// update info.
				oldEntry.importEntryInformation(entry);
				return true;
			} else {
				// re-register 
				String oldServer = oldEntry.getName();
				this.unregister(oldServer);
			}
		}
		
		// register the given entry
		entries.put(entry.getName(), entry);
		return true;
	}
	
	public Set<String> getEntryIds() {
		return this.entries.keySet();
	}
	
	public <T> void collect(RegistryEntryCollector<T> collector) {
		for (Map.Entry<String, RegistryEntry> entry : entries.entrySet()) {
			collector.collect(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns the key of the first matching entry; with duplicate codes the winner follows HashMap
	 * order, which is not defined.
	 */
	public String getServerID(String registrationCode) {
		if (registrationCode == null) {
			return null;
		}
		
		for(Map.Entry<String, RegistryEntry> entry : entries.entrySet()) {
			if(entry.getValue().match(registrationCode)) {
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	public boolean setRegistrationCode(String serverId, String registrationCode) {
		RegistryEntry entry = this.getEntry(serverId);
		if(entry != null) {
			entry.setRegistrationCode(registrationCode);
			return true;
		}
		
		return false;
	}
	
	private RegistryEntry getEntry(String serverId) {
		return this.entries.get(serverId);
	}
	
}
