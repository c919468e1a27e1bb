package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
*
* A key store holding hardware private key entries and trusted
* certificate entries.
*/
public final class Jca4758KeyStore
extends KeyStoreSpi
{
	private static final int STORE_MAGIC = 591220723;

	private static final int VERSION_1 = 0x01;
	private static final int VERSION_2 = 0x02;
	private static final int KEY_TYPE_DSA = 0x00;
	private static final int KEY_TYPE_RSA = 0x01;

	// A cache of the key data that we are managing.
	private Hashtable entries = new Hashtable();

	private static final String STORE_TYPE;
	private static String strings[];
	private static Debug debug;
	private static String debugSource;

	// Decode the string table.
	static
	{
		String[] table = new String[35];
		STORE_TYPE = decode( unmask( "" ) );
		table[0] = decode( unmask( "" ) );
		table[1] = decode( unmask( "" ) );
		table[2] = decode( unmask( "" ) );
		table[3] = decode( unmask( "" ) );
		table[4] = decode( unmask( "" ) );
		table[5] = decode( unmask( "" ) );
		table[6] = decode( unmask( "" ) );
		table[7] = decode( unmask( "" ) );
		table[8] = decode( unmask( "" ) );
		table[9] = decode( unmask( "" ) );
		table[10] = decode( unmask( "" ) );
		table[11] = decode( unmask( "" ) );
		table[12] = decode( unmask( "" ) );
		table[13] = decode( unmask( "" ) );
		table[14] = decode( unmask( "" ) );
		table[15] = decode( unmask( "" ) );
		table[16] = decode( unmask( "" ) );
		table[17] = decode( unmask( "" ) );
		table[18] = decode( unmask( "" ) );
		table[19] = decode( unmask( "" ) );
		table[20] = decode( unmask( "" ) );
		table[21] = decode( unmask( "" ) );
		table[22] = decode( unmask( "" ) );
		table[23] = decode( unmask( "" ) );
		table[24] = decode( unmask( "" ) );
		table[25] = decode( unmask( "" ) );
		table[26] = decode( unmask( "" ) );
		table[27] = decode( unmask( "" ) );
		table[28] = decode( unmask( "" ) );
		table[29] = decode( unmask( "" ) );
		table[30] = decode( unmask( "" ) );
		table[31] = decode( unmask( "" ) );
		table[32] = decode( unmask( "" ) );
		table[33] = decode( unmask( "" ) );
		table[34] = decode( unmask( "" ) );
		strings = table;
		debug = Debug.getInstance( decode( unmask( "" ) ) );
		debugSource = decode( unmask( "" ) );
	}

	/**
	* Recover a hardware private key from this key store. Returns null for
	* unknown aliases and certificate entries; any failure is reported as an
	* <code>UnrecoverableKeyException</code>.
	*/
	@Override
	public Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException,
			UnrecoverableKeyException
	{
		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[23], alias, password );

		PrivateKeyInfo key = null;
		try
		{
			Object entry = entries.get(alias.toLowerCase());

			if( entry == null || entry instanceof TrustedCertEntryV2W )
			{
				return null;
			}

			JcaKeyProtector prot = new JcaKeyProtector( password );

			if( entry instanceof JcaHWKeyEntryV2W )
			{
				JcaHWKeyEntryV2W key_entry = (JcaHWKeyEntryV2W)entry;
				byte token[] = prot.recover( key_entry.storeEntry.encToken );

				if( key_entry.storeEntry.keyType == KEY_TYPE_RSA )
				{
					key = new RSAPrivateHWKey( token,
						(RSAKeyHWAttributes)key_entry.storeEntry.keyAttribs );
				}
				else if( key_entry.storeEntry.keyType == KEY_TYPE_DSA )
				{
					DSAParams params =
						((java.security.interfaces.DSAPublicKey)key_entry.chain[0].getPublicKey())
							.getParams();
					key = new DSAPrivateHWKey( token,
						params.getP(),
						params.getQ(),
						params.getG(),
						(DSAKeyHWAttributes)key_entry.storeEntry.keyAttribs );
				}
			}

			if( debug != null )
				debug.exit( 0x4000L, debugSource, strings[23], key );

			return key;
		}
		catch( Exception e )
		{
			if( debug != null )
			{
				debug.exception( 0x4000L, debugSource, strings[23], e );
			}
			throw new UnrecoverableKeyException(e.getMessage() );
		}
	}



	/**
	* Get the cert chain value from the repository if this is a key entry.
	*/
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[9], alias);

		Certificate chain[] = null;

		// Look up the data associated with this alias.
		Object entry = entries.get(alias.toLowerCase());

		// We must have a chain.
		if( entry != null
				&& entry instanceof JcaHWKeyEntryV2W
				&& ((JcaHWKeyEntryV2W)entry).chain != null )
		{
			chain = ((JcaHWKeyEntryV2W)entry).chain.clone();
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[9], chain);

		return chain;
	}


	/**
	* This method returns the certificate for this alias. If there is no
	* certificate then null is returned.
	*/
	@Override
	public Certificate engineGetCertificate(String alias)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[16], alias);

		Certificate cert = null;

		// Look up the data associated with this alias.
		Object entry = entries.get(alias.toLowerCase());

		if( entry != null )
		{
			if( entry instanceof TrustedCertEntryV2W )
			{
				cert = ((TrustedCertEntryV2W)entry).cert;
			}
			else if( entry instanceof JcaHWKeyEntryV2W
					&& ((JcaHWKeyEntryV2W)entry).chain != null )
			{
				cert = ((JcaHWKeyEntryV2W)entry).chain[0];
			}
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[16], cert);

		return cert;
	}



	/**
	* Return the creation date held for this alias, or null if the alias
	* is unknown.
	*/
	@Override
	public Date engineGetCreationDate(String alias)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[26], alias);

		Date date = null;

		// Look up the data associated with this alias.
		Object entry = entries.get(alias.toLowerCase());

		if( entry != null )
		{
			if( entry instanceof TrustedCertEntryV2W )
			{
				date = new Date(((TrustedCertEntryV2W)entry).storeEntry.date.getTime());
			}
			else if( entry instanceof JcaHWKeyEntryV2W )
			{
				date = new Date(((JcaHWKeyEntryV2W)entry).storeEntry.date.getTime());
			}
		}
		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[26], date);

		return date;
	}



	/**
	* Store a hardware private key, protected with the password, together
	* with its optional certificate chain. Other keys are ignored; failures
	* cause a KeyStoreException.
	*/
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate chain[])
		throws KeyStoreException
	{
		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[17], new Object[]{ alias, key, password, chain } );

		synchronized( entries )
		{
			try
			{
				JcaKeyProtector prot = new JcaKeyProtector( password );
				if( key instanceof PrivateKey )
				{
					JcaHWKeyEntryV2W entry = new JcaHWKeyEntryV2W();
					entry.storeEntry = new JcaHWKeyEntryV2KS();
					entry.storeEntry.date = new Date();
					entry.storeEntry.alias = new String(alias.toLowerCase());

					if( key instanceof RSAPrivateHWKey )
					{
						entry.storeEntry.keyType = KEY_TYPE_RSA;
						entry.storeEntry.encToken = prot.protect( ((RSAPrivateHWKey)key).getToken() );
						entry.storeEntry.keyAttribs = new RSAKeyHWAttributes(
							((RSAPrivateHWKey)key).getType(),
							((RSAPrivateHWKey)key).getUsage() );
					}
					else
					{
						entry.storeEntry.keyType = KEY_TYPE_DSA;
						entry.storeEntry.encToken = prot.protect( ((DSAPrivateHWKey)key).getToken() );
						entry.storeEntry.keyAttribs = new DSAKeyHWAttributes(
							((DSAPrivateHWKey)key).getType(),
							(byte)3 );
					}

					// If a chain has been provided set it in our entry.
					if( chain != null )
					{
						entry.chain = chain.clone();
						entry.storeEntry.certChainEncoding = encodeCertChain( entry.chain );
					}

					// Add the new cache entry to the entry store.
					entries.put( alias.toLowerCase(), entry );
				}
			}
			catch( Exception e )
			{
				if( debug != null )
					debug.exception( 0x4000L, debugSource, strings[17], e );

				throw new KeyStoreException(e.getMessage() );
			}
		}

		if( debug != null )
			debug.exit( 0x4000L, debugSource, strings[17] );
	}


	/**
	* This method always fails with a KeyStoreException.
	*/
	@Override
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain)
		throws KeyStoreException
	{
		if( debug != null )
			debug.text( 0x4000L, debugSource, strings[17], strings[29] );

		throw new KeyStoreException(strings[30]);
	}



	/**
	* Add a new alias to the entry store that refers to a trusted cert entry.
	* An alias that already refers to a key entry is rejected.
	*/
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
		throws KeyStoreException
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[18], alias, cert);

		synchronized( entries )
		{
			// A key entry may not be replaced by a certificate entry.
			Object old = entries.get(alias.toLowerCase());

			if( old != null && old instanceof JcaHWKeyEntryV2W )
			{
				if( debug != null )
					debug.text(0x4000L, debugSource, strings[18], strings[20]);

				throw new KeyStoreException(strings[19]);
			}

			TrustedCertEntryV2W entry = new TrustedCertEntryV2W();

			entry.storeEntry = new TrustedCertEntryV2KS();
			entry.cert = cert;

			try
			{
				entry.storeEntry.certEncoding = cert.getEncoded();
			}
			catch( Exception e )
			{
				throw new KeyStoreException(e.getMessage() );
			}

			entry.storeEntry.date = new Date();
			entry.storeEntry.alias = new String(alias);

			// Update the hashtable for this entry.
			entries.put(alias.toLowerCase(), entry);
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[18]);
	}



	/**
	* Remove the entry for this alias.
	*/
	@Override
	public void engineDeleteEntry(String alias)
		throws KeyStoreException
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[25], alias);

		synchronized( entries )
		{
			entries.remove(alias.toLowerCase());
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[25]);
	}



	/**
	* This method is used to return a list of aliases held within
	* this key store.
	*/
	@Override
	public Enumeration engineAliases()
	{
		if( debug != null )
		{
			debug.entry(0x4000L, debugSource, strings[24]);
			debug.exit(0x4000L, debugSource, strings[24], entries.keys());
		}

		return entries.keys();
	}


	/**
	* Check if an alias is defined in the key store. Return
	* true if it is, false otherwise.
	*/
	@Override
	public boolean engineContainsAlias(String alias)
	{
		if( debug != null )
		{
			debug.entry(0x4000L, debugSource, strings[0], alias);
			debug.exit(0x4000L, debugSource, strings[0], new Boolean(entries.containsKey(alias.toLowerCase())));
		}

		return entries.containsKey(alias.toLowerCase());
	}



	/**
	* Return the number of items in the keystore.
	*/
	@Override
	public int engineSize()
	{
		if( debug != null )
		{
			debug.entry(0x4000L, debugSource, strings[22]);
			debug.exit(0x4000L, debugSource, strings[22], entries.size());
		}

		return entries.size();
	}


	/**
	* Return true if this alias points to a key entry else false.
	*/
	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[28], alias);

		boolean isKey = false;

		// Get the entry associated with this alias.
		Object entry = entries.get(alias.toLowerCase());

		if( entry != null && entry instanceof JcaHWKeyEntryV2W )
		{
			isKey = true;
		}
		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[28], new Boolean(isKey));

		return isKey;
	}


	/**
	* Return true if this alias points to a certificate entry else false.
	*/
	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[21], alias);

		boolean isCert = false;

		// Get the entry associated with this alias.
		Object entry = entries.get(alias.toLowerCase());

		if( entry != null && entry instanceof TrustedCertEntryV2W )
		{
			isCert = true;
		}
		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[21], new Boolean(isCert));

		return isCert;
	}



	/**
	* Get Certificate Alias.
	*/
	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[27], cert);

		String alias = null;

		for( Enumeration e = entries.keys(); e.hasMoreElements(); )
		{
			alias = (String)e.nextElement();

			Certificate cf = null;

			Object entry = entries.get(alias.toLowerCase());

			if( entry instanceof TrustedCertEntryV2W )
			{
				cf = ((TrustedCertEntryV2W)entry).cert;
			}
			else if( entry instanceof JcaHWKeyEntryV2W
				  && ((JcaHWKeyEntryV2W)entry).chain != null )
			{
				cf = ((JcaHWKeyEntryV2W)entry).chain[0];
			}
			else
			{
				continue;
			}

			if( cf.equals(cert) )
			{
				if( debug != null )
					debug.exit(0x4000L, debugSource, strings[27], alias);

				return alias;
			}
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[27], null);

		return null;
	}


	/**
	* Write the key store to the stream, followed by a digest keyed with
	* the password.
	*/
	@Override
	public void engineStore(OutputStream stream, char[] password)
		throws IOException,
			NoSuchAlgorithmException,
			CertificateException
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[15], stream, password );

		synchronized( entries )
		{
			if( password == null )
				throw new IllegalArgumentException(strings[14]);

			MessageDigest mds = passwordDigest(password);
			ObjectOutputStream obj_out =
			new ObjectOutputStream(new DigestOutputStream(stream, mds));

			obj_out.writeObject(STORE_TYPE);
			obj_out.writeInt(STORE_MAGIC);
			obj_out.writeInt( VERSION_2 );
			obj_out.writeInt(entries.size());

			Enumeration e = entries.keys();
			while( e.hasMoreElements() )
			{
				String alias = (String)e.nextElement();
				Object entry = entries.get(alias);

				if( entry instanceof JcaHWKeyEntryV2W )
				{
					obj_out.writeObject(((JcaHWKeyEntryV2W)entry).storeEntry);
				}
				else if( entry instanceof TrustedCertEntryV2W )
				{
					obj_out.writeObject(((TrustedCertEntryV2W)entry).storeEntry);
				}
			}
			obj_out.write(mds.digest());
			obj_out.flush();
		}
		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[15]);
	}



	/**
	* Read the key store from the stream. Version 1 entries are converted to
	* version 2 entries. The digest is checked only if a password is given.
	*/
	@Override
	public void engineLoad(InputStream stream, char[] password)
		throws IOException,
			NoSuchAlgorithmException,
			CertificateException
	{
		if( debug != null )
			debug.entry(0x4000L, debugSource, strings[10], stream, password );

		synchronized( entries )
		{
			Object entry = null;

			MessageDigest mds = null;
			Object entry_obj = null;
			String key_store_str = null;

			if( stream == null )
				return;

			ObjectInputStream obj_in = null;

			if( password != null )
			{
				mds = passwordDigest(password);
				obj_in = new ObjectInputStream(new DigestInputStream(
						stream, mds));
			}
			else
				obj_in = new ObjectInputStream(stream);

			// Only the classes that the key store writes may be read.
			obj_in.setObjectInputFilter( new ObjectInputFilter()
			{
				@Override
				public ObjectInputFilter.Status checkInput( ObjectInputFilter.FilterInfo info )
				{
					Class cl = info.serialClass();

					while( cl != null && cl.isArray() )
						cl = cl.getComponentType();

					if( cl == null )
						return ObjectInputFilter.Status.UNDECIDED;

					if( cl.isPrimitive() || cl == Date.class
						 || cl == JcaHWKeyEntry.class || cl == JcaHWKeyEntryV2KS.class
						 || cl == TrustedCertEntry.class || cl == TrustedCertEntryV2KS.class
						 || KeyHWAttributes.class.isAssignableFrom( cl )
						 || Certificate.class.isAssignableFrom( cl )
						 || cl.getDeclaringClass() == Certificate.class )
						return ObjectInputFilter.Status.ALLOWED;

					return ObjectInputFilter.Status.REJECTED;
				}
			} );

			try
			{
				key_store_str = (String)obj_in.readObject();
			}
			catch( Exception e )
			{
				if( debug != null )
					debug.exception( 0x4000L, debugSource, strings[10], e );

				throw new IOException(e.getMessage());
			}

			int key_store_magic = obj_in.readInt();
			int key_store_version = obj_in.readInt();

			// Validate the store value and the version number.
			if( key_store_magic != STORE_MAGIC
				 || (key_store_version != VERSION_1
					   && key_store_version != VERSION_2 )
				 || !key_store_str.equals(STORE_TYPE) )
			{
				if( debug != null )
					debug.text( 0x4000L, debugSource, strings[10], strings[12] );

				throw new IOException(strings[12]);
			}

			entries.clear();

			int size = obj_in.readInt();

			for( int i = 0; i < size; i++ )
			{
				boolean skip = false;
				String alias = null;

				try
				{
					entry_obj = obj_in.readObject();
				}
				catch( Exception e )
				{
					if( debug != null )
						debug.exception( 0x4000L, debugSource, strings[10], e );

					throw new IOException(e.getMessage() );
				}
				if( entry_obj instanceof JcaHWKeyEntry )
				{
					entry = new JcaHWKeyEntryV2W();
					((JcaHWKeyEntryV2W)entry).storeEntry = new JcaHWKeyEntryV2KS();

					// Copy over the data we are interested in.
					alias = ((JcaHWKeyEntry)entry_obj).alias;
					((JcaHWKeyEntryV2W)entry).storeEntry.alias = ((JcaHWKeyEntry)entry_obj).alias;
					((JcaHWKeyEntryV2W)entry).storeEntry.date = ((JcaHWKeyEntry)entry_obj).date;
					((JcaHWKeyEntryV2W)entry).storeEntry.keyType = ((JcaHWKeyEntry)entry_obj).keyType;
					((JcaHWKeyEntryV2W)entry).storeEntry.encToken = ((JcaHWKeyEntry)entry_obj).encToken;
					((JcaHWKeyEntryV2W)entry).storeEntry.keyAttribs = ((JcaHWKeyEntry)entry_obj).keyAttribs;
					if( ((JcaHWKeyEntry)entry_obj).chain != null )
					{
						((JcaHWKeyEntryV2W)entry).storeEntry.certChainEncoding =
							encodeCertChain( ((JcaHWKeyEntry)entry_obj).chain );

						((JcaHWKeyEntryV2W)entry).chain =
							decodeCertChain( ((JcaHWKeyEntryV2W)entry).storeEntry.certChainEncoding );
					}
				}
				else if( entry_obj instanceof JcaHWKeyEntryV2KS )
				{
					entry = new JcaHWKeyEntryV2W();
					((JcaHWKeyEntryV2W)entry).storeEntry = (JcaHWKeyEntryV2KS)entry_obj;
					alias = ((JcaHWKeyEntryV2W)entry).storeEntry.alias;
					if( ((JcaHWKeyEntryV2W)entry).storeEntry.certChainEncoding != null )
						((JcaHWKeyEntryV2W)entry).chain =
							decodeCertChain( ((JcaHWKeyEntryV2W)entry).storeEntry.certChainEncoding );
				}
				else if( entry_obj instanceof TrustedCertEntry )
				{
					entry = new TrustedCertEntryV2W();
					((TrustedCertEntryV2W)entry).storeEntry = new TrustedCertEntryV2KS();

					// Copy over the data we are interested in.
					alias = ((TrustedCertEntry)entry_obj).alias;
					((TrustedCertEntryV2W)entry).storeEntry.alias = ((TrustedCertEntry)entry_obj).alias;
					((TrustedCertEntryV2W)entry).storeEntry.date = ((TrustedCertEntry)entry_obj).date;
					((TrustedCertEntryV2W)entry).storeEntry.certEncoding =  ((TrustedCertEntry)entry_obj).cert.getEncoded();
					((TrustedCertEntryV2W)entry).cert = decodeCertificate( ((TrustedCertEntryV2W)entry).storeEntry.certEncoding );
				}
				else if( entry_obj instanceof TrustedCertEntryV2KS )
				{
					entry = new TrustedCertEntryV2W();
					((TrustedCertEntryV2W)entry).storeEntry = (TrustedCertEntryV2KS)entry_obj;
					alias = ((TrustedCertEntryV2W)entry).storeEntry.alias;
					((TrustedCertEntryV2W)entry).cert = decodeCertificate( ((TrustedCertEntryV2W)entry).storeEntry.certEncoding );
				}
				else
				{
					// Other objects of the classes allowed above are skipped.
					skip = true;
				}

				if( !skip )
				{
					entries.put(alias.toLowerCase(), entry);
				}
			}
			if( password != null )
			{
				byte computed[] = mds.digest();
				byte actual[] = new byte[computed.length];

				obj_in.readFully(actual);

				for( int i = 0; i < computed.length; i++ )
				{
					if( computed[i] != actual[i] )
					{
						if( debug != null )
							debug.text( 0x4000L, debugSource, strings[10], strings[11] );

						throw new IOException(strings[13]);
					}
				}
			}
		}

		if( debug != null )
			debug.exit(0x4000L, debugSource, strings[10]);
	}



	//
	// Generate a check value using the supplied password.
	//
	private MessageDigest passwordDigest(char[] password)
		throws NoSuchAlgorithmException,
			   UnsupportedEncodingException
	{
		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[31], password );

		MessageDigest ds = null;

		try
		{
			if( Security.getProvider(strings[6]) == null )
			{
				if( Security.getProvider(strings[3]) == null )
					ds = MessageDigest.getInstance(strings[33], strings[4]);
				else
					ds = MessageDigest.getInstance(strings[33], strings[3]);
			}
			else
				ds = MessageDigest.getInstance(strings[33], strings[6]);
		}

		catch( NoSuchProviderException nspe )
		{
			ds = MessageDigest.getInstance(strings[33]);
		}

		byte pw_builder[] = new byte[2 * password.length];
		int build_count = 0;

		for( int i = 0; i < password.length; i++ )
		{
			pw_builder[build_count++] = (byte)(password[i] >> 8);
			pw_builder[build_count++] = (byte)password[i];
		}

		ds.update(pw_builder);

		for( int i = 0; i < pw_builder.length; i++ )
			pw_builder[i] = 0;

		byte fixed_bytes[] = strings[34].getBytes(strings[32]);

		ds.update(fixed_bytes);

		if( debug != null )
			debug.exit( 0x4000L, debugSource, strings[31], ds );

		return ds;
	}


	/**
	* Decode an array of byte arrays and place them into a Certificate
	* array.
	*/
	private Certificate[] decodeCertChain(byte[][] cert_arrays)
		throws CertificateException
	{
		Certificate[] output_certs = null;

		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[7], cert_arrays );

		if( cert_arrays != null )
		{
			output_certs = new Certificate[cert_arrays.length];

			for( int i = 0; i < cert_arrays.length; i++ )
				output_certs[i] = decodeCertificate(cert_arrays[i]);

			if( debug != null )
				debug.exit( 0x4000L, debugSource, strings[7], cert_arrays );
		}
		return output_certs;
	}



	/**
	* Encode a chain of Certificate objects into an array of byte arrays.
	*/
	private byte[][] encodeCertChain(Certificate[] cert_chain)
		throws CertificateException
	{
		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[8], cert_chain );

		byte[][] encoded_chain = new byte[cert_chain.length][];

		try
		{

			// Copy the encoded form of each certificate.
			for( int i = 0; i < cert_chain.length; i++ )
				encoded_chain[i] = cert_chain[i].getEncoded();


			if( debug != null )
				debug.exit( 0x4000L, debugSource, strings[8], cert_chain );

			return encoded_chain;
		}

		catch( Exception e )
		{
			if( debug != null )
				debug.text( 0x4000L, debugSource, strings[8], e.getMessage() );

			throw new CertificateException(e.getMessage() );
		}
	}


	/**
	* Convert an array of bytes into a certificate. Returns null if the
	* bytes are null or no certificate factory provider is available.
	*/
	private Certificate decodeCertificate(byte[] cert_bytes)
		throws CertificateException
	{
		Certificate cert = null;

		if( debug != null )
			debug.entry( 0x4000L, debugSource, strings[1], cert_bytes );

		if( cert_bytes != null )
		{
			try
			{
				CertificateFactory factory = null;

				if( Security.getProvider(strings[6]) == null )
				{
					if( Security.getProvider(strings[3]) == null )
						factory =
							CertificateFactory.getInstance(
								strings[5], strings[4] );
					else
						factory =
							CertificateFactory.getInstance(
								strings[5], strings[3] );
				}
				else
					factory =
						CertificateFactory.getInstance(
							strings[5], strings[6] );

				InputStream cert_stream = new ByteArrayInputStream(
					cert_bytes );

				// Try to generate the certificate.
				cert = factory.generateCertificate( cert_stream );
			}
			catch( NoSuchProviderException nspe )
			{
				if( debug != null )
					debug.text(
						0x4000L, debugSource, strings[1], strings[2] );
			}
		}

		if( debug != null )
			debug.exit( 0x4000L, debugSource, strings[1], cert_bytes );

		return cert;
	}


	// First step of the string table decoding: a single character is
	// masked with 0x32.
	private static char[] unmask( String s )
	{
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if( length != 1 )
				return chars;
		}
		while( length == 0 );

		chars[0] ^= 0x32;
		return chars;
	}

	// Second step of the string table decoding: each character is xored
	// with a five character key.
	private static String decode( char[] chars )
	{
		int i = 0;
		while( i < chars.length )
		{
			int mask;
			switch( i % 5 )
			{
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 40;
					break;
				default:
					mask = 50;
					break;
			}
			chars[i] ^= mask;
			i++;
		}

		return new String( chars ).intern();
	}
}
