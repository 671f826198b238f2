#!/bin/sh
# Makes the example's media in the directory given: two fisheye hemispheres side by side
# (pano.jpg) and a thumbnail for the panorama viewer, a cylindrical strip for the pan player,
# three frames for the animator, and a GSM 06.10 sound. Needs imagemagick and sox.
set -e
dir=${1:?usage: make-media.sh DIR}
mkdir -p "$dir"
# the imagemagick binary itself, should another convert come first on the PATH
convert=/usr/bin/convert
[ -x "$convert" ] || convert=convert

hemisphere() { # name sky ground label
  $convert -size 256x256 xc:"$2" -fill "$3" -draw "rectangle 0,128 255,255" \
    -stroke black -strokewidth 3 -draw "line 128,0 128,255" -draw "line 0,128 255,128" \
    -stroke none -fill white -draw "rectangle 98,98 158,158" \
    -fill black -pointsize 36 -gravity center -annotate +0-60 "$4" \
    \( -size 256x256 xc:black -fill white -draw "circle 127.5,127.5 127.5,0" \) \
    -alpha off -compose multiply -composite "$dir/$1"
}
hemisphere front.png skyblue forestgreen FRONT
hemisphere back.png orange sienna BACK
$convert "$dir/front.png" "$dir/back.png" +append -quality 90 "$dir/pano.jpg"
$convert "$dir/pano.jpg" -resize 64x32 "$dir/thumb.gif"

# 360 degrees in 720 pixels, with a lettered box every 90 degrees, from 45 on
$convert -size 720x180 gradient:skyblue-seagreen -stroke black -strokewidth 2 \
  -fill red -draw "rectangle 50,50 130,130" -fill yellow -draw "rectangle 230,50 310,130" \
  -fill lime -draw "rectangle 410,50 490,130" -fill magenta -draw "rectangle 590,50 670,130" \
  -stroke none -fill black -pointsize 48 \
  -annotate +74+108 N -annotate +256+108 E -annotate +438+108 S -annotate +612+108 W \
  -quality 90 "$dir/strip.jpg"

for i in 1 2 3; do
  $convert -size 160x120 xc:white -fill "rgb($((i*80)),0,$((255-i*80)))" \
    -draw "circle $((i*40)),60 $((i*40+25)),60" "$dir/frame$i.gif"
done

# one second of a falling tone, 8 kHz mono, as GSM 06.10
sox -n -r 8000 -c 1 "$dir/tone.gsm" synth 1 sine 600-300
