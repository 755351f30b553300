-- A Corona game's main.lua that uses both ad plug-ins and prints every event its listener gets.
local fyber = require "plugin.fyber"
local heyzap = require "plugin.heyzap"

local function onAdEvent(event)
    print(string.format("%s event: %s %s tag=%s isError=%s", event.provider, event.response, event.adType, tostring(event.tag), tostring(event.isError)))
    local ads = event.provider == "fyber" and fyber or heyzap
    if event.response == "ON_AD_FETCH" then
        print(event.provider .. ".isAvailable: " .. tostring(ads.isAvailable(event.adType, event.tag)))
        print(event.provider .. ".show: " .. tostring(ads.show(event.adType, event.tag)))
    elseif event.response == "ON_AD_SHOW" then
        -- The banner makes way while a full-screen ad shows.
        ads.hideBanner()
    elseif event.response == "ON_AD_HIDE" then
        ads.showBanner()
    end
end

local function onBannerLoaded(event)
    print("Runtime event: " .. event.name)
    print("fyber.getBannerHeight: " .. tostring(fyber.getBannerHeight()) .. ", heyzap.getBannerHeight: " .. tostring(heyzap.getBannerHeight()))
end
Runtime:addEventListener("fyberBannerLoaded", onBannerLoaded)
Runtime:addEventListener("heyzapBannerLoaded", onBannerLoaded)

print("fyber.init: " .. tostring(fyber.init("example-app", onAdEvent, "INTERSTITIAL-1", "REWARDED-1", "BANNER-1", "player-42")))
print("fyber.fetch: " .. tostring(fyber.fetch("interstitial")))
fyber.fetch("incentivized")
fyber.showBanner()
fyber.showConsole()
fyber.pause()
fyber.resume()

print("heyzap.init: " .. tostring(heyzap.init("example-publisher", onAdEvent)))
heyzap.fetch("interstitial")
heyzap.fetch("video", "level-end")
heyzap.fetch("incentivized")
heyzap.showBanner()
heyzap.showConsole()
heyzap.pause()
heyzap.resume()
