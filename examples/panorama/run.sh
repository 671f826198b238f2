#!/bin/sh
# Runs the example under Xvfb: makes the media, shows the player given (hm20ipix, the default,
# hm20pan or hm20animator) in a Frame for a few seconds and saves a screenshot.
#   examples/panorama/run.sh CLASSES [PLAYER] [SECONDS]
# CLASSES is the classpath holding unnamed.* (e.g. target/classes).
set -e
here=$(cd "$(dirname "$0")" && pwd)
classes=${1:?usage: run.sh CLASSES [PLAYER] [SECONDS]}
player=${2:-hm20ipix}
seconds=${3:-6}
media=${MEDIA_DIR:-/tmp/hotmedia-example}
sh "$here/make-media.sh" "$media"
case $player in
  hm20ipix) files="$media/pano.jpg $media/thumb.gif" ;;
  hm20pan) files="$media/strip.jpg" ;;
  *) files="$media/frame1.gif $media/frame2.gif $media/frame3.gif" ;;
esac
xvfb-run -a -s "-screen 0 640x480x24" sh -c "
  java -cp '$classes' '$here/PanoramaExample.java' $player $files &
  pid=\$!
  sleep $seconds
  import -window root '$media/$player.png'
  kill \$pid"
echo "screenshot: $media/$player.png"
