#!/bin/sh
# Stand-in media for the web-service stand-in: regenerates the short audio files and cover images
# in data/ from data/catalogue.txt with Debian tools (sox, lame, vorbis-tools, imagemagick).
# Each track gets a 12 s mono tone (untagged MP3; the server writes the ID3v2 tag per request);
# the tracks listed in OGG also get an Ogg Vorbis file carrying their tags and Jamendo track id.
set -e
cd "$(dirname "$0")/data"
OGG="250021"
mkdir -p audio covers
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
i=0
while IFS='|' read -r kind a b c d e f g h; do
  case "$kind" in
  track)
    i=$((i + 1))
    sox -n -r 22050 -c 1 -b 16 -e signed-integer "$tmp/t.wav" synth 12 sine $((200 + 60 * i)) fade 0.05 12 0.05 vol 0.5
    lame --silent -b 32 -m m "$tmp/t.wav" "audio/$e.mp3"
    for o in $OGG; do
      if [ "$o" = "$e" ]; then
        album=$(grep "^album|$a|" catalogue.txt | cut -d'|' -f3,4)
        artist=$(grep "^artist|${album%%|*}|" catalogue.txt | cut -d'|' -f3)
        oggenc -Q -q 0 -c "JAMENDO-TRACK-ID=$e" -t "$c" -a "$artist" -l "${album#*|}" -N "$b" \
          -o "audio/$e.ogg" "$tmp/t.wav"
      fi
    done ;;
  album)
    i=$((i + 1)); ext=jpg; [ "$e" = melrobex ] && ext=png
    convert -size 120x120 "gradient:hsl($((i * 50 % 360)),80%,60%)-hsl($((i * 50 % 360 + 40)),60%,25%)" \
      -depth 8 -strip "covers/$a.$ext" ;;
  esac
done < catalogue.txt
