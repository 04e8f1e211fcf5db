package com.trilead.ssh2;

import com.trilead.ssh2.packets.TypesReader;

import java.io.IOException;

/**
 * Reads eleven uint64 fields in this fixed order, matching the statvfs reply.
 */
public class StatVFS
{
	public long bsize;     /* file system block size */
	public long frsize;    /* fragment size */
	public long blocks;    /* size of fs in f_frsize units */
	public long bfree;     /* # free blocks */
	public long bavail;    /* # free blocks for non-root */
	public long files;     /* # inodes */
	public long ffree;     /* # free inodes */
	public long favail;    /* # free inodes for non-root */
	public long fsid;      /* file system ID */
	public long flag;      /* mount flags */
	public long namemax;   /* maximum filename length */

	public StatVFS(TypesReader tr) throws IOException
	{
		// Values at or above 2^63 show up as negative longs.
		bsize = tr.readUINT64();
		frsize = tr.readUINT64();
		blocks  = tr.readUINT64();
		bfree = tr.readUINT64();		
		bavail = tr.readUINT64();
		files = tr.readUINT64();
		ffree = tr.readUINT64();
		favail = tr.readUINT64();
		fsid = tr.readUINT64();
		flag = tr.readUINT64();
		namemax = tr.readUINT64();
	}
	
	@Override
	public String toString()
	{
		return "FragmentSize: "+frsize+" blocks: "+blocks+" free blocks: "+bfree + " avial blocks: "+bavail + " block size: "+bsize;
	}
	public long getSize()
	{
		// Size uses bsize, not frsize. Example: 1000 blocks × 4096 = 4096000 bytes. The product
		// can overflow for very large values.
		return blocks * bsize;
	}
	public long getFree()
	{
		// Uses bavail, the space free to non-root users, rather than bfree.
		return bavail * bsize;
	}
}
