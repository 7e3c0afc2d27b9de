/*
 * Checks a host name against the leaf certificate of the TLS session: first against its subject
 * alternative names of the DNS and IP kinds, then against every CN of its subject. Matching is
 * exact and case-insensitive, with no wildcard handling, and any failure to read the certificate
 * rejects the host.
 */
package com.dalralin.util.safe;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host name when the server's certificate names it, as a DNS or IP subject alternative
 * name or as the subject's common name.
 */
public class RpcHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			Certificate[] chain = session.getPeerCertificates();
			// Only the first certificate, the peer's own, is examined; a peer with no chain or
			// with a leaf that is not X.509 is rejected.
			if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
				return false;
			}
			X509Certificate cert = (X509Certificate) chain[0];
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> altName : altNames) {
					int type = (Integer) altName.get(0);
					// Types 2 and 7 are the dNSName and iPAddress choices of the X.509
					// GeneralName; other kinds, such as email, are ignored.
					if ((type == 2 || type == 7) && hostname.equalsIgnoreCase(String.valueOf(altName.get(1)))) {
						return true;
					}
				}
			}
			// The subject's common name is still tried when DNS or IP names exist but none of them
			// matched.
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN") && hostname.equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
					return true;
				}
			}
			return false;
		} catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException e) {
			return false;
		}
	}
}
