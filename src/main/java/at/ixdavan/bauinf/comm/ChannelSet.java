/*
 * Keeps channel handles under copy-on-write. The synchronized mutators change the live set and
 * then replace the snapshot with a fresh copy. Lookups, getPeers and iteration read the snapshot
 * without locking, so readers never see a set in the middle of a change, at the cost of one full
 * copy per modification.
 */
package at.ixdavan.bauinf.comm;

import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Contains a set of channels with search methods */
public class ChannelSet implements Iterable<ChannelHandle>
{
	private final HashSet<ChannelHandle> channels = new HashSet<ChannelHandle>();
	
	/**
	 * Only ever reassigned, never modified in place, so a reader still holding an older copy keeps
	 * a consistent set.
	 */
	private Set<ChannelHandle> snapshot = new HashSet<ChannelHandle>();
	
	public synchronized boolean addChannel(ChannelHandle channel)
	{
		// Handles compare by peer, so a second handle for a peer already present is rejected and
		// the old handle stays. The snapshot is rebuilt either way.
		boolean add = channels.add(channel);
		refreshSnapshot();
		return add;
	}
	
	public synchronized boolean removePeer(PeerAddress peer)
	{
		ChannelHandle channel = findChannel(peer);
		// Searches the snapshot, which under this lock always matches the live set.
		return channel != null ? removeChannel(channel) : false;
	}
	
	public synchronized boolean removeChannel(ChannelHandle channel)
	{
		boolean remove = channels.remove(channel);
		if (remove)
			refreshSnapshot();
		return remove;
	}
	
	public synchronized void clearChannels()
	{
		channels.clear();
		refreshSnapshot();
	}
	
	public HashSet<PeerAddress> getPeers()
	{
		HashSet<PeerAddress> set = new HashSet<PeerAddress>();
		for (ChannelHandle channel : snapshot)
		{
			set.add(channel.getPeer());
		}
		return set;
	}
	
	public ChannelHandle findChannel(PeerAddress peer)
	{
		for (ChannelHandle channel : snapshot)
		{
			if (channel.getPeer().equals(peer))
				return channel;
		}
		return null;
	}
	
	public ChannelHandle findByKey(SelectionKey key)
	{
		for (ChannelHandle channel : snapshot)
		{
			if (channel.getKey().equals(key))
				return channel;
		}
		return null;
	}

	@Override
	public Iterator<ChannelHandle> iterator()
	{
		// The iterator is read-only, and because it walks the snapshot, later changes to the set
		// do not disturb an iteration already in progress.
		return Collections.unmodifiableSet(snapshot).iterator();
	}
	
	private void refreshSnapshot()
	{
		snapshot = new HashSet<ChannelHandle>(channels);
	}
}
