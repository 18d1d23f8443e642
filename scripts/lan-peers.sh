#!/bin/sh
# Peers of the LAN speed test, all on 127.0.0.1: a samba share "lwst" (SMB1 and SMB2, guest),
# vsftpd on port 2121 (anonymous, writable directory "pub"), iperf on 5001 and iperf3 on 5201.
# Installs the Debian packages when missing, then starts whichever peer is not running yet.
set -e
export PATH=$PATH:/usr/sbin
dir=${LAN_PEERS_DIR:-/tmp/lan-peers}
need=""
for p in smbd:samba vsftpd:vsftpd iperf:iperf iperf3:iperf3; do
  command -v "${p%%:*}" >/dev/null || need="$need ${p#*:}"
done
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
  # a package may start its daemon with the distribution's settings; ours replace it
  case "$need" in *samba*) service smbd stop >/dev/null 2>&1 || true;; esac
fi
mkdir -p "$dir/samba" "$dir/smb" "$dir/ftp/pub" "$dir/empty"
chmod 777 "$dir/smb"; chown ftp "$dir/ftp/pub" 2>/dev/null || chmod 777 "$dir/ftp/pub"
up() { [ -f "$dir/$1.pid" ] && kill -0 "$(cat "$dir/$1.pid")" 2>/dev/null; }

cat > "$dir/smb.conf" <<EOF
[global]
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  server min protocol = NT1
  map to guest = Bad User
  guest account = nobody
  disable netbios = yes
  pid directory = $dir/samba
  lock directory = $dir/samba
  state directory = $dir/samba
  cache directory = $dir/samba
  private dir = $dir/samba
  ncalrpc dir = $dir/samba
  log file = $dir/samba/log
[lwst]
  path = $dir/smb
  guest ok = yes
  read only = no
EOF
up smbd || { smbd -D -s "$dir/smb.conf"; sleep 1; cat "$dir"/samba/smbd*.pid > "$dir/smbd.pid"; }

cat > "$dir/vsftpd.conf" <<EOF
listen=YES
listen_address=127.0.0.1
listen_port=2121
background=YES
anonymous_enable=YES
no_anon_password=YES
anon_root=$dir/ftp
write_enable=YES
anon_upload_enable=YES
anon_other_write_enable=YES
anon_umask=022
secure_chroot_dir=$dir/empty
seccomp_sandbox=NO
EOF
if ! up vsftpd; then
  vsftpd "$dir/vsftpd.conf"
  sleep 1; pgrep -n -f "vsftpd $dir/vsftpd.conf" > "$dir/vsftpd.pid"
fi

up iperf || { setsid iperf -s -B 127.0.0.1 -p 5001 >/dev/null 2>&1 & echo $! > "$dir/iperf.pid"; }
up iperf3 || { setsid iperf3 -s -B 127.0.0.1 -p 5201 >/dev/null 2>&1 & echo $! > "$dir/iperf3.pid"; }
echo "LAN peers up on 127.0.0.1: smb://127.0.0.1/lwst, ftp 2121 (anonymous, pub), iperf 5001, iperf3 5201"
